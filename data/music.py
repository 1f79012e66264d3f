# Writes the placeholder music tracks /a/<id>.mid played by ResourceTable.playMusic(id):
# 0 battle, 1 chapter 1, 2 title. Each is a valid one-track MIDI file holding only a short pause.
import os, struct

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,   # tempo 120 bpm
               0x83, 0x60, 0xFF, 0x2F, 0x00])                # one beat later: end of track
mid = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track

os.makedirs(os.path.join(RES, "a"), exist_ok=True)
for music in (0, 1, 2):
    open(os.path.join(RES, "a", "%d.mid" % music), "wb").write(mid)
