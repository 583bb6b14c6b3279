// Build step: packs each folder under args[0] into an archive of the same name
// in args[1], in the format ResourceArchive reads. A file "name.txt" becomes
// the entry "name": an int (its line count / 2), then each line as UTF.
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class Pak {

	/**
	 * Each entry byte is stored as its value minus this key, after one leading key byte.
	 */
	private static final int KEY = 0x5a;

	public static void main(String[] args) throws IOException
	{
		new File(args[1]).mkdirs();
		for (File folder : new File(args[0]).listFiles(File::isDirectory)) {
			File[] files = folder.listFiles();
			// listFiles gives no set order, so the sort keeps the order of names and entries the
			// same on every build.
			Arrays.sort(files);
			ByteArrayOutputStream entries = new ByteArrayOutputStream();
			ByteArrayOutputStream archive = new ByteArrayOutputStream();
			DataOutputStream header = new DataOutputStream(archive);
			header.writeInt(files.length);
			for (File file : files) {
				header.writeUTF(file.getName().replaceFirst("\\.txt$", ""));
			}
			for (File file : files) {
				byte[] bytes = file.getName().endsWith(".txt") ? encode(file) : Files.readAllBytes(file.toPath());
				// Offsets count from the start of the entry block, which follows the header.
				header.writeInt(entries.size());
				// One more than the data for the leading key byte.
				header.writeInt(bytes.length + 1);
				entries.write(KEY);
				for (byte b : bytes) {
					// write keeps the low 8 bits, so the subtraction wraps: 0x00 is stored as
					// 0xa6.
					entries.write(b - KEY);
				}
			}
			entries.writeTo(archive);
			try (FileOutputStream out = new FileOutputStream(new File(args[1], folder.getName()))) {
				archive.writeTo(out);
			}
		}
	}

	static byte[] encode(File file) throws IOException
	{
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The count is half the lines, rounded down, but every line is written: 7 lines give 3.
		out.writeInt(lines.size() / 2);
		for (String line : lines) {
			out.writeUTF(line);
		}
		return bytes.toByteArray();
	}
}
