/*
 * Reads an archive resource whose header holds an entry count, then the entry names, then an
 * offset and size for each entry, followed by the entry data. The constructor reads only this
 * header. Each lookup by name reopens the resource, skips to that entry's data and decodes it, and
 * openStream wraps the resulting bytes in a stream.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

final class ResourceArchive {

	private String      resourcePath;
	private int         count;
	private String[]    names;
	private int[]       offsets;
	private int[]       sizes;
	private int         dataStart;

	public ResourceArchive(Main midlet, String path)
	{
		this.resourcePath = path;
		this.loadIndex(path);
	}

	private void loadIndex(String path)
	{
		try {
			InputStream inputStream
			= this.getClass().getResourceAsStream(path);
			DataInputStream dataIn = new DataInputStream(inputStream);

			int totalBytes = dataIn.available();
			this.count = dataIn.readInt();
			this.names = new String[count];
			this.offsets = new int[count];
			this.sizes = new int[count];

			for (int i = 0; i < this.count; ++i) {
				names[i] = dataIn.readUTF();
			}
			for (int i = 0; i < this.count; ++i) {
				offsets[i] = dataIn.readInt();
				sizes[i] = dataIn.readInt();
			}

			// Entries are decoded on access; remember where the entry data
			// begins so the resource can be reopened and skipped to it
			this.dataStart = totalBytes - dataIn.available();
			dataIn.close();

		} catch (Exception e) {
			// With a count of -1 the lookup loop never runs, so getEntryBytes returns null for
			// every name.
			this.count = -1;
		}
	}

	public final DataInputStream openStream(String name)
	{
		byte[] bytes = getEntryBytes(name);
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	private byte[] getEntryBytes(String name)
	{
		for (int i = 0; i < count; ++i) {
			if (name.equals(names[i])) {
				return decodeEntry(i);
			}
		}
		return null;
	}

	private byte[] decodeEntry(int entry)
	{
		try {

			InputStream inputStream
			= this.getClass().getResourceAsStream(resourcePath);
			DataInputStream dataIn = new DataInputStream(inputStream);
			// Offsets count from the start of the entry data, so with dataStart 40 and offset 10
			// the call skips 50 bytes.
			dataIn.skip(dataStart + offsets[entry]);
			// The first byte of each entry is a key that is added to every later byte, which is
			// why the payload is one byte shorter than the stored size.
			int key = dataIn.readUnsignedByte();

			byte[] bytes = new byte[sizes[entry] - 1];

			dataIn.read(bytes);
			// Decrypting entry
			for (int i = 0; i < bytes.length; ++i) {
				bytes[i] = (byte)(bytes[i] + key);
			}

			dataIn.close();
			return bytes;

		} catch (Exception e) {
			return null;
		}
	}
}
