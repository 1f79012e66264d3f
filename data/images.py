# Blank placeholder images loaded by ResourceTable.loadCommonImages(): the digit strips /u/n0../u/n5
# and the status icon sheet /u/status_icons (copies of /u/jt).
import os, shutil

U = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "u")
for name in ["n%d" % i for i in range(6)] + ["status_icons"]:
    if not os.path.exists(os.path.join(U, name)):
        shutil.copyfile(os.path.join(U, "jt"), os.path.join(U, name))
