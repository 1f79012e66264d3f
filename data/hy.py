"""Encoders the generators share, as DataInputStream reads them (big-endian)."""
import struct


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def table(rows):
    """A byte row count, then per row a byte length and that many shorts."""
    b = struct.pack('>b', len(rows))
    for r in rows:
        b += struct.pack('>b', len(r)) + b''.join(struct.pack('>h', v) for v in r)
    return b


def utfs(items):
    """A byte count, then each string as UTF."""
    return struct.pack('>b', len(items)) + b''.join(utf(s) for s in items)
