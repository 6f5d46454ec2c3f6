/*
 * Checks the named file systems kept through Storage: format creates one, getOrCreateFile writes
 * paths into a directory tree, and unmount followed by a fresh Storage.init and mount reads the
 * same tree and contents back. A second test drives each error path and checks the
 * FileSystemException code it carries. Storage must be initialised with an activity before any
 * FileSystem call, which setUp does for each test.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).get();
		Storage.init(activity);
	}

	private static byte[] read(File file) throws Exception {
		DataInputStream in = file.openInput();
		byte[] data = new byte[in.available()];
		in.readFully(data);
		return data;
	}

	/**
	 * Returns the code of the FileSystemException r throws; any other exception, or none at all,
	 * fails the test.
	 */
	private static int codeOf(ThrowingRunnable r) {
		try {
			r.run();
		} catch (FileSystemException e) {
			return e.code;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no FileSystemException");
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void writtenFilesAndTreeSurviveUnmountAndARestart() throws Exception {
		FileSystem fs = FileSystem.format("res");
		fs.getOrCreateFile("/img/ui/a.cpng").write(new byte[] { 1, 2, 3 });
		fs.getOrCreateFile("mapv.bprp").write("bản đồ".getBytes("UTF-8"));
		fs.getOrCreateFile("/img/b.cpng").write(new byte[] { 9 });
		// Writing again replaces the earlier bytes, so the file reads back as {7, 7}.
		fs.getOrCreateFile("/img/b.cpng").write(new byte[] { 7, 7 });
		fs.unmount();
		assertTrue(FileSystem.isFormatted("res"));

		// A new Storage backend makes mount read the store from disk instead of reusing in-memory
		// state.
		Storage.init(activity); // a new backend reads the store back from the files folder
		FileSystem again = FileSystem.mount("res");
		assertArrayEquals(new byte[] { 1, 2, 3 }, read(again.getFile("/img/ui/a.cpng")));
		assertArrayEquals(new byte[] { 7, 7 }, read(again.getFile("/img/b.cpng")));
		assertEquals("bản đồ", new String(read(again.getFile("/mapv.bprp")), "UTF-8"));
		assertTrue(again.getDirectory("/img").getDirectory("ui").exists("a.cpng"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, read(again.getDirectory("/img").getDirectory("ui").getFile("a.cpng")));
		// exists is true for the file a.cpng but false for the subdirectory ui.
		assertFalse(again.getDirectory("/img").exists("ui"));

		// Deleting /img also removes the files beneath it, while the root's own file stays.
		again.getDirectory("/img").delete();
		assertFalse(again.exists("/img/b.cpng"));
		assertTrue(again.exists("/mapv.bprp"));
		again.unmount();
		// Once unmounted, every lookup fails with NOT_MOUNTED.
		assertEquals(FileSystemException.NOT_MOUNTED, codeOf(() -> again.getFile("/mapv.bprp")));
	}

	@Test
	public void errorPathsComeOutWithTheirCodes() throws Exception {
		assertEquals(FileSystemException.SYSTEM_NOT_FOUND, codeOf(() -> FileSystem.mount("none")));
		assertFalse(FileSystem.isFormatted("none"));
		assertEquals(FileSystemException.BAD_SYSTEM_NAME,
				codeOf(() -> FileSystem.format("a-name-longer-than-thirty-two-chars")));

		FileSystem fs = FileSystem.format("err");
		assertEquals(FileSystemException.SYSTEM_EXISTS, codeOf(() -> FileSystem.format("err")));
		assertEquals(FileSystemException.BAD_PATH, codeOf(() -> fs.getFile("no/slash")));
		assertEquals(FileSystemException.FILE_NOT_FOUND, codeOf(() -> fs.getFile("/missing")));
		// A missing parent directory gives PATH_NOT_FOUND; a missing file in an existing directory
		// gives FILE_NOT_FOUND.
		assertEquals(FileSystemException.PATH_NOT_FOUND, codeOf(() -> fs.getFile("/nodir/missing")));
		fs.getOrCreateFile("/d/f").write(new byte[] { 1 });
		// f is a file, so it cannot serve as the directory for g.
		assertEquals(FileSystemException.ALREADY_EXISTS, codeOf(() -> fs.getOrCreateFile("/d/f/g")));
		// The parent of /d is the root, and it is the same object that "/" returns.
		Directory root = fs.getDirectory("/d").parent;
		assertSame(root, fs.getDirectory("/"));
		assertEquals(FileSystemException.ROOT, codeOf(() -> root.delete()));

		// removeChild is private; it is called with false on the non-empty /d to reach
		// PATH_NOT_EMPTY.
		Method removeChild = Directory.class.getDeclaredMethod("removeChild", FileEntry.class, boolean.class);
		removeChild.setAccessible(true);
		assertEquals(FileSystemException.PATH_NOT_EMPTY, codeOf(() -> {
			try {
				removeChild.invoke(root, fs.getDirectory("/d"), false);
			} catch (java.lang.reflect.InvocationTargetException e) {
				// Unwraps the reflection wrapper so codeOf sees the FileSystemException itself.
				throw (Exception) e.getCause();
			}
		}));
		// The refused removal leaves /d and its file in place.
		assertTrue(fs.exists("/d/f"));
	}
}
