/*
 * Loads a fixed table of 69 strings from a resource holding two UTF strings: every text joined
 * into one, then a string whose chars each give one text's length. For example, lengths 3 and 5
 * split "abcdefgh" into "abc" and "defgh".
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringTable
{
    public static String[] strings = new String[69];

    public static void load(String path) throws IOException
    {
        InputStream is = strings.getClass().getResourceAsStream(path);

        if (is == null)
        {
            throw new IOException(path + ": File not found");
        }

        String s, lens;
        int count;

        DataInputStream dis = new DataInputStream(is);

        try
        {
            s = dis.readUTF();
            lens = dis.readUTF();
        }
        finally
        {
            dis.close();
        }

        count = lens.length();

        // Any other count is rejected before the table is touched, so a bad file leaves the
        // earlier contents in place.
        if (count != 69)
        {
            throw new IOException("Wrong string count: " + count);
        }

        int offset = 0;
        int l;

        for (int k = 0; k < 69; ++k)
        {
            l = lens.charAt(k) & 0xFFFF;
            strings[k] = s.substring(offset, offset + l);
            offset += l;
        }
    }
}
