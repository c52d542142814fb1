# Writes the GeoTIFFs of stubs/lda-ftp/tree, the files the LDA FTP stand-in serves, in the form
# datamodels/GeoTiff reads: little-endian, float32 samples (one per channel), chunky, one strip,
# ModelPixelScale/ModelTiepoint in Web-Mercator metres near Athens. Run from the project folder.
import struct, os
W = H = 2
def tiff(path, n, value):
    entries = []
    data = b''
    base = 8 + 2 + 13 * 12 + 4
    def blob(b):
        nonlocal data
        off = base + len(data); data += b; return off
    def short_n(vals):
        if len(vals) <= 2: return struct.pack('<%dH' % len(vals), *vals).ljust(4, b'\0')
        return struct.pack('<I', blob(struct.pack('<%dH' % len(vals), *vals)))
    bps = short_n([32] * n); fmt = short_n([3] * n)
    scale = blob(struct.pack('<3d', 5000.0, 5000.0, 0.0))
    tie = blob(struct.pack('<6d', 0, 0, 0, 2633272.0, 4584426.0, 0))
    pix = b''.join(struct.pack('<f', value(c, y * W + x)) for y in range(H) for x in range(W) for c in range(n))
    img = blob(pix)
    S = lambda v: struct.pack('<H', v).ljust(4, b'\0'); L = lambda v: struct.pack('<I', v)
    E = [(0x100, 3, 1, S(W)), (0x101, 3, 1, S(H)), (0x102, 3, n, bps), (0x103, 3, 1, S(1)), (0x106, 3, 1, S(1)),
         (0x111, 4, 1, L(img)), (0x115, 3, 1, S(n)), (0x116, 3, 1, S(H)), (0x117, 4, 1, L(len(pix))),
         (0x11C, 3, 1, S(1)), (0x153, 3, n, fmt), (0x830E, 12, 3, L(scale)), (0x8482, 12, 6, L(tie))]
    ifd = struct.pack('<H', len(E)) + b''.join(struct.pack('<HHI', t, ty, c) + v for t, ty, c, v in E) + L(0)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(b'II*\0' + L(8) + ifd + data)
root = 'stubs/lda-ftp/tree/'
tiff(root + 'atmospheric/temperature/20261215.tif', 72, lambda c, p: 270.0 + c * 0.2 + p)
tiff(root + 'atmospheric/temperature/20261216.tif', 72, lambda c, p: 268.0 + c * 0.25 + p)
tiff(root + 'atmospheric/cnc_O3/20261216.tif', 72, lambda c, p: 60.0 + c + p * 5)
tiff(root + 'atmospheric/cnc_PM10/20261216.tif', 72, lambda c, p: 20.0 + c * 0.5 + p)
tiff(root + 'atmospheric/cnc_PM2_5/20261216.tif', 72, lambda c, p: 10.0 + c * 0.2 + p)
tiff(root + 'fire/20261216120000.tif', 1, lambda c, p: float(p * 2))
tiff(root + 'meteorological/UV/20261216.tif', 12, lambda c, p: float(c % 3 * 3 + p % 2))
