/*
 * Copies an input stream into a new file at the given path in 1 KB chunks and closes the stream
 * afterwards, even on failure; returns the file, or null if opening or writing failed.
 */
package image.gif;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamSaver {
    public static File saveStream(InputStream inputStream, String pathName){
        byte[] buffer = new byte[1024];
        int bytesRead;

        File file = new File(pathName);
        try(OutputStream outputStream = new FileOutputStream(file)){
            while ((bytesRead = inputStream.read(buffer)) != -1){
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // A failed copy may leave a partially written file on disk.
            file = null;
        }
        finally {
            if(inputStream!=null){
                try {
                    inputStream.close();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return file;
    }
}
