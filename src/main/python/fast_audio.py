"""Warms the extractor when the app starts, so the first tap on a song pays neither for importing
it nor for loading the TLS trust store (both happen on import)."""
import json


def warmup():
    import local_extractor
    return json.dumps({"warm": True, "module": local_extractor.__name__})
