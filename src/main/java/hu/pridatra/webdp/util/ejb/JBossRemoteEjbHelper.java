/*
 * Supplies the ejb: prefix, and a default app name taken from the enclosing .ear file name, to the
 * remote name building in RemoteEjbHelper.
 */
package hu.pridatra.webdp.util.ejb;

import hu.pridatra.webdp.util.Assert;

import java.io.File;

public class JBossRemoteEjbHelper extends RemoteEjbHelper {


    @Override
    protected String getJndiPrefix() {
        return "ejb:";
    }

    @Override
    protected String getDefaultAppName() {
        File earFile = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
        String path = earFile.getAbsolutePath();
        // E.g. the code location /opt/deploy/shop.ear/lib/x.jar gives shop, the text between the
        // last separator before the first .ear and the .ear itself. A path without .ear fails the
        // assertion.
        int earEndPos = path.indexOf(".ear");
        int earStartPos = -1;
        for (int i = earEndPos - 1; i >= 0; i--) {
            if (path.charAt(i) == File.separatorChar) {
                earStartPos = i;
                break;
            }
        }
        Assert.isTrue(earStartPos > -1, "Couldnt find ear file in path " + path);
        return path.substring(earStartPos + 1, earEndPos);
    }
}
