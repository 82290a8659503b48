#!/usr/bin/env python3
"""Stand-in for the platform's evaluation script: not the real evaluation, it only checks that the
vendor's implementation loads and reports through NELIVA_* lines, as the real script does.

python -u eval_stub.py <path of pyfat_implement.py or pyfat_implement*.so> <cycle>
"""
import importlib.util
import sys

pyfat, cycle = sys.argv[1], sys.argv[2]
print("NELIVA_PROGRESSNUM_0")
try:
    spec = importlib.util.spec_from_file_location("pyfat_implement", pyfat)
    module = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(module)
except Exception as e:
    print(f"NELIVA_ERROR_{pyfat} 加载失败：{e!r}")
    sys.exit(1)
print("NELIVA_PROGRESSNUM_50")
names = [n for n in dir(module) if not n.startswith("_")]
print("NELIVA_PROGRESSNUM_100")
print(f"NELIVA_VERIFICATION_SUCCESS1_第{cycle}轮 {pyfat} 加载成功，提供：{', '.join(names)}")
