/*
 * Loads a FreeMind map that uses colours, fonts, an icon, a note, a web link, an arrow link and
 * task attributes. It saves the map through MapFactory as FreeMind, MindJet and XMind, then
 * reopens each copy and checks that it matches. Each check compares a text fingerprint that
 * describe builds from loaded models, so both sides pass through a reader. All files live in the
 * folder App sets up before each test, and the file's extension picks the format. A second test
 * checks that saveMap returns false when writing fails.
 */
package net.evvonor.file;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.evvonor.App;
import net.evvonor.file.formats.ZIPUtil;
import net.evvonor.models.LinkModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.ResourceModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A map saved in each format through MapFactory opens again with the same content. */
@RunWith(RobolectricTestRunner.class)
public class MapRoundTripTest {
	/**
	 * The starting map has two children of the root with different positions and graphics. One
	 * child carries every feature the fingerprint records, plus an arrow link to the other child.
	 */
	static final String MM = "<map version=\"0.9.0\" BGCOLOR=\"#336699\"><node ID=\"ID_1\" TEXT=\"Root\" COLOR=\"#000000\" STYLE=\"NodeMasterGraphic\">"
		+ "<node ID=\"ID_2\" TEXT=\"Kid\" POSITION=\"right\" COLOR=\"#112233\" STYLE=\"NodeMasterGraphic\" LINK=\"http://example.com/\">"
		+ "<font NAME=\"SansSerif\" SIZE=\"18\" BOLD=\"true\" ITALIC=\"true\"/><edge COLOR=\"#AA0000\"/><icon BUILTIN=\"idea\"/>"
		+ "<richcontent TYPE=\"NOTE\"><pre>a note</pre></richcontent>"
		+ "<arrowlink ARROW_ID=\"L1\" DESTINATION=\"ID_3\" STARTINCLINATION=\"40;-12;\" ENDINCLINATION=\"25;9;\" STARTARROW=\"None\" ENDARROW=\"Default\"/>"
		+ "<attribute NAME=\"task:progress\" VALUE=\"50\"/><attribute NAME=\"task:priority\" VALUE=\"2\"/>"
		+ "<attribute NAME=\"task:start-date\" VALUE=\"2010-03-05\"/></node>"
		+ "<node ID=\"ID_3\" TEXT=\"Other\" POSITION=\"left\" STYLE=\"NodeOvalGraphic\"/></node></map>";
	File dir;

	@Before
	public void setUp() throws Exception {
		// External storage is marked mounted before App sets its default folder; dir is then taken
		// from App.filePath.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context ctx = RuntimeEnvironment.getApplication();
		App.setDefaultFolder(ctx);
		App.setDPIScale(ctx);
		App.initialiseIcons(ctx);
		dir = new File(App.filePath);
		dir.mkdirs();
	}

	/**
	 * The same bytes can be read as different formats just by changing the name, since MapFactory
	 * goes by the file.
	 */
	private MapModel open(String name, byte[] bytes) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), bytes);
		ResourceModel res = new ResourceModel();
		res.setFile(f);
		return new MapFactory().openMap(res);
	}

	/** Saves as the editor does: the map's resource names the file and so the format. */
	private boolean save(MapModel map, String name) throws Exception {
		File f = new File(dir, name);
		// This changes the map's own resource, so the map stays pointed at the last file saved.
		map.resource.setFile(f);
		return MapFactory.saveMap(map, new FileOutputStream(f));
	}

	/**
	 * The file name is the failure message, so a failed format is named in the report.
	 */
	private byte[] saved(MapModel map, String name) throws Exception {
		assertTrue(name, save(map, name));
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	/**
	 * Each link is added as source>destination text, both arrow names lower-cased so their case
	 * does not count, and the two points.
	 */
	private static String describe(MapModel map) {
		StringBuilder sb = new StringBuilder();
		describe(map.floatingNodes.get(0), sb);
		for (LinkModel l : map.linkStorage.getLinks().values())
			sb.append(" link ").append(l.getSourceNode().getText()).append('>').append(l.getDestinationNode().getText())
				.append(l.startArrow.toLowerCase()).append(l.endArrow.toLowerCase()).append(l.sourcePoint.x).append(',').append(l.sourcePoint.y)
				.append(';').append(l.destPoint.x).append(',').append(l.destPoint.y);
		return sb.toString();
	}

	/**
	 * Each node is written as a bracket holding its text, graphic, hex colours, size, bold and
	 * italic flags, icons, note, link and task, with its children nested inside.
	 */
	private static void describe(NodeModel n, StringBuilder sb) {
		sb.append(" [").append(n.getText()).append(" g").append(n.style.graphic)
			.append(" c").append(Integer.toHexString(n.style.colour)).append(" t").append(Integer.toHexString(n.style.textColour))
			.append(" s").append(n.style.textSize).append(n.style.textBold ? " b" : "").append(n.style.textItalic ? " i" : "")
			.append(" ").append(n.style.icons).append(" ").append(n.richContent).append(" ").append(n.getLink());
		if (n.getTask() != null)
			sb.append(" task").append(n.getTask().getProgress()).append('/').append(n.getTask().getPriority())
				.append('/').append(App.prettyDate(n.getTask().getStart()));
		if (n.subNodes != null)
			for (NodeModel c : n.subNodes)
				describe(c, sb);
		sb.append(']');
	}

	@Test
	public void eachFormatSurvivesARoundTrip() throws Exception {
		MapModel map = open("start.mm", MM.getBytes("UTF8"));
		String want = describe(map);
		for (String name : new String[] {"copy.mm", "copy.xmmap", "copy.xmind"}) {
			// The original map is saved each time, and the copy is read back under another name so
			// the written file stays as it was.
			MapModel back = open("back-" + name, saved(map, name));
			// XMind writes rectangles as rounded ones
			assertEquals(name, name.endsWith(".xmind") ? want.replace(" g1 ", " g0 ") : want, describe(back));
			if (!name.endsWith(".xmmap")) // MindJet files keep no background colour
				assertEquals(name, map.style.bgColour, back.style.bgColour);
		}
		// .xmml is XMind's content.xml on its own, with no styles.
		ZipFile xmind = new ZipFile(new File(dir, "copy.xmind"));
		// This reads the copy.xmind written in the loop, so it must come after it.
		MapModel plain = open("plain.xmml", xmind.getInputStream(xmind.getEntry("content.xml")).readAllBytes());
		assertEquals(map.getRootNode().getText(), plain.getRootNode().getText());
		// .mmap is a zip holding the MindJet XML as Document.xml.
		File mmap = new File(dir, "zipped.mmap");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mmap));
		zip.putNextEntry(new ZipEntry("Document.xml"));
		zip.write(saved(map, "copy.xmmap"));
		zip.close();
		// The zipped copy must give the full fingerprint, the same as the plain .xmmap.
		assertEquals(".mmap", want, describe(open("zipped.mmap", Files.readAllBytes(mmap.toPath()))));
		// An entry that cannot be read is an error, not a short file.
		byte[] torn = Files.readAllBytes(mmap.toPath());
		// A zip local header is 30 bytes, followed by the name and extra field, whose lengths
		// start at offsets 26 and 28. So this indexes the first compressed byte: with the 12-byte
		// name Document.xml and no extra field, that is byte 42. OR-ing 6 sets both block-type
		// bits to 1.
		torn[30 + torn[26] + torn[28]] |= 6; // the first deflate block gets the reserved type
		Files.write(mmap.toPath(), torn);
		assertThrows(IOException.class, () -> ZIPUtil.extractStream(new ZipFile(mmap), "document.xml"));
	}

	@Test
	public void failedSaveReportsFailure() throws Exception {
		MapModel map = open("start.mm", MM.getBytes("UTF8"));
		map.linkStorage.getLinks().values().iterator().next().startArrow = null; // breaks the MindJet writer
		assertFalse(save(map, "bad.xmmap"));
		// A link whose source branch is gone still saves as XMind; an error in the writer's thread fails the save.
		map.unsetNodeID(map.floatingNodes.get(0).subNodes.get(0), true);
		assertTrue(save(map, "dangling.xmind"));
		map.style.bgColour = 0; // written as opaque black
		assertTrue(save(map, "clear.xmind"));
		// The stream is already closed, so saveMap must return false rather than throw.
		FileOutputStream closed = new FileOutputStream(new File(dir, "bad.xmind"));
		closed.close();
		assertFalse(MapFactory.saveMap(map, closed));
	}
}
