/*
 * Unit checks of TUtil time parsing and file renaming, run without starting a gateway.
 */
package prilera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class TUtilTest {

	@Test
	public void parseTimeKeepsSecondsAndPm() {
		assertArrayEquals(new int[] { 7, 30, 15 }, TUtil.parseTime("07:30:15"));
		// "7pm" becomes hour 19, and the missing seconds field comes back as 0.
		assertArrayEquals(new int[] { 19, 30, 0 }, TUtil.parseTime("7pm:30"));
	}

	@Test
	public void renameOverAnExistingFileReportsSuccess() throws Exception {
		File a = File.createTempFile("ren", ".tmp"), b = File.createTempFile("ren", ".dat");
		TUtil.writeFile(a.getPath(), "new");
		// b already exists, so the rename must replace it and still report true.
		assertTrue(TUtil.renameFileOver(a.getPath(), b.getPath()));
		assertTrue(TUtil.readFile(b.getPath()).startsWith("new"));
		b.delete();
	}
}
