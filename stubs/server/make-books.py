#!/usr/bin/env python3
"""Makes the small book files the stand-in server (stubs/server) sends: minimal valid EPUBs
(mimetype, container.xml, OPF, NCX, two XHTML chapters), a pre-paginated (fixed-layout) EPUB3
with a nav document and one page a file, and PDFs of a few pages, written to
stubs/server/data/books/. Run from the project directory: python3 stubs/server/make-books.py"""
import os
import zipfile

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "books")


def epub(name, book_id, title, author, chapters):
    items = "".join('<item id="c%d" href="c%d.xhtml" media-type="application/xhtml+xml"/>' % (i, i)
                    for i in range(1, len(chapters) + 1))
    spine = "".join('<itemref idref="c%d"/>' % i for i in range(1, len(chapters) + 1))
    points = "".join('<navPoint id="n%d" playOrder="%d"><navLabel><text>%s</text></navLabel>'
                     '<content src="c%d.xhtml"/></navPoint>' % (i, i, c[0], i)
                     for i, c in enumerate(chapters, 1))
    files = {
        "META-INF/container.xml": '<?xml version="1.0" encoding="UTF-8"?><container version="1.0" '
        'xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile '
        'full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>',
        "OEBPS/content.opf": '<?xml version="1.0" encoding="UTF-8"?><package xmlns="http://www.idpf.org/2007/opf" '
        'version="2.0" unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">'
        '<dc:title>%s</dc:title><dc:creator>%s</dc:creator><dc:language>zh-TW</dc:language>'
        '<dc:identifier id="id">%s</dc:identifier></metadata><manifest>'
        '<item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>%s</manifest>'
        '<spine toc="ncx">%s</spine></package>' % (title, author, book_id, items, spine),
        "OEBPS/toc.ncx": '<?xml version="1.0" encoding="UTF-8"?><ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" '
        'version="2005-1"><head><meta name="dtb:uid" content="%s"/></head><docTitle><text>%s</text></docTitle>'
        '<navMap>%s</navMap></ncx>' % (book_id, title, points),
    }
    for i, (heading, text) in enumerate(chapters, 1):
        files["OEBPS/c%d.xhtml" % i] = ('<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml">'
                                        '<head><title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>'
                                        % (heading, heading, text))
    write_epub(name, files)


def fixed_epub3(name, book_id, title, author, chapters):
    """chapters: (heading, [page text, ...]); each page is a 600x800 XHTML page of its own."""
    pages = [(c, text) for c, (heading, texts) in enumerate(chapters, 1) for text in texts]
    items = "".join('<item id="p%d" href="p%d.xhtml" media-type="application/xhtml+xml"/>' % (i, i)
                    for i in range(1, len(pages) + 1))
    spine = "".join('<itemref idref="p%d"/>' % i for i in range(1, len(pages) + 1))
    first = {}
    for i, (c, _) in enumerate(pages, 1):
        first.setdefault(c, i)
    toc = "".join('<li><a href="p%d.xhtml">%s</a></li>' % (first[c], heading) for c, (heading, _) in enumerate(chapters, 1))
    files = {
        "META-INF/container.xml": '<?xml version="1.0" encoding="UTF-8"?><container version="1.0" '
        'xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile '
        'full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>',
        "OEBPS/content.opf": '<?xml version="1.0" encoding="UTF-8"?><package xmlns="http://www.idpf.org/2007/opf" '
        'version="3.0" unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">'
        '<dc:title>%s</dc:title><dc:creator>%s</dc:creator><dc:language>zh-TW</dc:language>'
        '<dc:identifier id="id">%s</dc:identifier><meta property="rendition:layout">pre-paginated</meta>'
        '<meta property="rendition:orientation">portrait</meta></metadata><manifest>'
        '<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>%s</manifest>'
        '<spine page-progression-direction="ltr">%s</spine></package>' % (title, author, book_id, items, spine),
        "OEBPS/nav.xhtml": '<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml" '
        'xmlns:epub="http://www.idpf.org/2007/ops"><head><title>%s</title></head><body>'
        '<nav epub:type="toc"><ol>%s</ol></nav></body></html>' % (title, toc),
    }
    for i, (c, text) in enumerate(pages, 1):
        files["OEBPS/p%d.xhtml" % i] = ('<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml">'
                                        '<head><title>%s</title><meta name="viewport" content="width=600, height=800"/></head>'
                                        '<body style="margin:0"><svg xmlns="http://www.w3.org/2000/svg" width="600" height="800">'
                                        '<rect width="600" height="800" fill="#f4ecd8"/><text x="60" y="120" font-size="36">%s</text>'
                                        '</svg></body></html>' % (text, text))
    write_epub(name, files)


def write_epub(name, files):
    with zipfile.ZipFile(os.path.join(OUT, name), "w") as z:
        z.writestr(zipfile.ZipInfo("mimetype", (2025, 1, 1, 0, 0, 0)), "application/epub+zip", zipfile.ZIP_STORED)
        for path, content in files.items():
            z.writestr(zipfile.ZipInfo(path, (2025, 1, 1, 0, 0, 0)), content, zipfile.ZIP_DEFLATED)


def pdf(name, pages):
    objects = ["<< /Type /Catalog /Pages 2 0 R >>",
               "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % (4 + 2 * i) for i in range(len(pages))), len(pages)),
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    for i, text in enumerate(pages):
        stream = "BT /F1 24 Tf 72 720 Td (%s) Tj ET" % text
        objects.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> "
                       "/Contents %d 0 R >>" % (5 + 2 * i))
        objects.append("<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream))
    out = b"%PDF-1.4\n"
    offsets = []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (number, body)).encode("latin-1")
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)).encode("latin-1")
    out += "".join("%010d 00000 n \n" % o for o in offsets).encode("latin-1")
    out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)).encode("latin-1")
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(out)


os.makedirs(OUT, exist_ok=True)
epub("B001.epub", "B001", "The Lighthouse Keeper", "Lin Ya-ting",
     [("Chapter 1: The Lamp", "Every night the keeper climbed the stairs to light the lamp."),
      ("Chapter 2: The Storm", "When the storm came, the light did not go out.")])
epub("B003.epub", "B003", "Monthly Garden Notes", "Chen Mei",
     [("Spring", "Sow the beans when the soil is warm."),
      ("Summer", "Water early in the morning, before the heat.")])
pdf("B002.pdf", ["River Maps - page 1", "River Maps - page 2"])
pdf("B004.pdf", ["Harbour Charts - page 1", "Harbour Charts - page 2", "Harbour Charts - page 3"])
fixed_epub3("B005.epub", "B005", "Picture Calendar", "Huang Shu-fen",
            [("Winter", ["January", "February"]), ("Spring", ["March"])])
