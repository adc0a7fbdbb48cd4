/*
 * Builds JNDI names of the form java:global/APP/module/InterfaceBean!interface-class. It also
 * derives a default app name from the directory that holds this class's lib folder.
 */
package hu.pridatra.webdp.util.ejb;

import hu.pridatra.webdp.util.Assert;

import java.io.File;

import javax.ejb.EJB;

public class GlassFishLocalEjbHelper extends RemoteEjbHelper {

    @Override
    protected String getJndiPrefix() {
        return "java:global/";
    }

    @Override
    protected String getDefaultAppName() {
        File earFile = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
        String path = earFile.getAbsolutePath();
        // Takes the path segment just before the first lib directory. E.g.
        // /srv/apps/myapp/lib/util.jar gives myapp.
        int earEndPos = path.indexOf(File.separator + "lib" + File.separator);
        int earStartPos = -1;
        for (int i = earEndPos - 1; i >= 0; i--) {
            if (path.charAt(i) == File.separatorChar) {
                earStartPos = i;
                break;
            }
        }
        // Fails when the path has no lib directory, since earEndPos is then -1 and the loop never
        // runs, or when no separator comes before it.
        Assert.isTrue(earStartPos > -1, "Couldnt find ear file in path " + path);
        return path.substring(earStartPos + 1, earEndPos);
    }

    @Override
    protected <E> String createJndiName(Class<E> cls, String module) {
        String jndiName;
        // A class annotated with EJB uses the annotation's name as the whole JNDI name, with no
        // prefix, app or module.
        if (cls.isAnnotationPresent(EJB.class)) {
            jndiName = cls.getAnnotation(EJB.class).name();
        } else {
            String ejbModule = getEjbModule(cls, module);
            jndiName = getJndiPrefix() + APP + "/" + ejbModule + "/" + cls.getSimpleName() + "Bean!" + cls.getName();
        }
        return jndiName;
    }
}
