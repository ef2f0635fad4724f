package coldfusion.vfs;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Stand-in for the host server's VFSFileFactory: reads virtual files (such as ram://...) through
 * commons-vfs2.
 */
public class VFSFileFactory {

    public static boolean checkIfVFile(String path) {
        int schemeEnd = path.indexOf("://");
        try {
            return schemeEnd > 0 && VFS.getManager().hasProvider(path.substring(0, schemeEnd));
        } catch (FileSystemException e) {
            return false;
        }
    }

    public static InputStream getInputStream(String path) throws FileNotFoundException {
        try {
            FileObject file = VFS.getManager().resolveFile(path);
            if (!file.exists()) {
                throw new FileNotFoundException(path + " (No such file)");
            }
            return file.getContent().getInputStream();
        } catch (FileSystemException e) {
            FileNotFoundException notFound = new FileNotFoundException(e.getMessage());
            notFound.initCause(e);
            throw notFound;
        }
    }
}
