"""lstar.py R_DIR: puts android:lStar (API 31), which aapt.sh had to drop for the API-29 framework,
back into every generated R.styleable.ColorStateListItem, as androidx.core reads it by that name."""
import pathlib, re, sys

LSTAR = 0x0101063b
for path in pathlib.Path(sys.argv[1]).rglob('R.java'):
    src = path.read_text()
    m = re.search(r'int\[\] ColorStateListItem = \{([^}]*)\}', src)
    if not m or 'ColorStateListItem_android_lStar' in src:
        continue
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
    pos = sum(1 for i in ids if 0 < i < LSTAR)  # styleable arrays are sorted as signed ints
    ids.insert(pos, LSTAR)
    src = src[:m.start(1)] + '\n            ' + ', '.join('0x%08x' % i for i in ids) + '\n        ' + src[m.end(1):]
    src = re.sub(r'(public static final int ColorStateListItem_\w+ = )(\d+);',
                 lambda f: f.group(1) + str(int(f.group(2)) + (int(f.group(2)) >= pos)) + ';', src)
    src = src.replace('public static final int[] ColorStateListItem = {',
                      'public static final int ColorStateListItem_android_lStar = %d;\n'
                      '        public static final int[] ColorStateListItem = {' % pos, 1)
    path.write_text(src)
