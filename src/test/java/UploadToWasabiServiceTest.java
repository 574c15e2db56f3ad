import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClients;

import io.meltedor.rest.Application;
import io.meltedor.rest.UploadToWasabiService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UploadToWasabiServiceTest {
	static Path wasabi;
	static Path streams = Path.of("/usr/local/meltedor/webapps/WebRTCAppEE/streams");

	@BeforeAll
	static void startStandIns() throws Exception {
		// Set before any service class loads, because Util's client reads the endpoint only once.
		// The dummy credentials satisfy the AWS SDK's system-property credential lookup.
		System.setProperty("wasabi.endpoint", "http://127.0.0.1:9000");
		System.setProperty("aws.accessKeyId", "any");
		System.setProperty("aws.secretKey", "any");
		wasabi = Files.createTempDirectory("wasabi");
		StandIns.main(new String[] {wasabi.toString()});
	}

	@Test
	void uploadFileToS3Bucket() throws Exception {
		Path file = Files.writeString(Files.createTempFile("segment", ".ts"), "segment");
		assertTrue(UploadToWasabiService.uploadFileToS3Bucket("antmediaserver-sample-test", file.toFile()));
		assertEquals("segment", Files.readString(wasabi.resolve("antmediaserver-sample-test/" + file.getFileName())));
		assertFalse(UploadToWasabiService.uploadFileToS3Bucket("no-such-bucket", file.toFile()));
	}

	@Test
	void watchersStartedByMain() throws Exception {
		Files.createDirectories(streams);
		Application.main(new String[] {"cam1"});
		// Waits until two threads are blocked in WatchService.take, meaning both watchers are
		// registered, so the files written next are seen.
		await(() -> Thread.getAllStackTraces().values().stream().filter(s -> List.of(s).toString().contains("WatchService.take")).count() == 2);
		Path other = Files.writeString(streams.resolve("cam2_0.ts"), "other");
		Path segment = Files.writeString(streams.resolve("cam1_0.ts"), "segment");
		Path written = Files.writeString(streams.resolve("cam1_1.ts"), "written");
		Path hls = wasabi.resolve("antmediaserver-sample-test/streams/cam1/hls");
		await(() -> !Files.exists(segment) && Files.readString(hls.resolve("cam1_0.ts")).equals("segment"));
		Files.delete(other); // still there
		writePlaylist("#EXTM3U\n"); // unreadable: logged
		await(() -> Files.exists(hls.resolve("cam1.m3u8")));
		// The date-time tag precedes cam1_1.ts, so that segment is stored with duration 1.5 and
		// the instant 09:00:02.500Z.
		String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\ncam1_0.ts\n#EXT-X-PROGRAM-DATE-TIME:2026-12-10T10:00:02.500+01:00\n#EXTINF:1.5,\ncam1_1.ts\n";
		writePlaylist(playlist);
		var tsSegments = MongoClients.create().getDatabase("WebRTCAppEE").getCollection("TsSegment");
		var tsSegment = await(() -> tsSegments.find().first());
		assertEquals(List.of("cam1_1.ts", 1.5, Date.from(Instant.parse("2026-12-10T09:00:02.500Z"))),
				List.of(tsSegment.get("vodName"), tsSegment.get("duration"), tsSegment.get("programDateTime")));
		assertEquals(playlist, Files.readString(hls.resolve("cam1.m3u8")));
		Files.delete(written); // not uploaded while written
	}

	static void writePlaylist(String text) throws Exception {
		// Writes a temp file and moves it over cam1.m3u8, so the playlist appears whole in one
		// step.
		Files.move(Files.writeString(streams.resolve("tmp"), text), streams.resolve("cam1.m3u8"), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Polls every 100 ms until the call returns something other than null or false, failing after
	 * 600 tries. A boolean check ends on true; a lookup ends on its first non-null result.
	 */
	static <T> T await(Callable<T> result) throws Exception {
		T value;
		for (int i = 0; (value = result.call()) == null || value.equals(false); i++) {
			assertTrue(i < 600); // 60 s
			Thread.sleep(100);
		}
		return value;
	}
}
