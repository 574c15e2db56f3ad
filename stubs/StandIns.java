// Stand-ins: mongo-java-server for MongoDB on 127.0.0.1:27017, and S3Proxy for Wasabi
// on 127.0.0.1:9000, keeping bucket antmediaserver-sample-test in the folder args[0].
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.URI;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

public class StandIns {
	public static void main(String[] args) throws Exception {
		// Documents live in memory only, unlike real MongoDB.
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", 27017);
		System.setProperty("jclouds.filesystem.basedir", args[0]);
		BlobStore blobStore = ContextBuilder.newBuilder("filesystem").build(BlobStoreContext.class).getBlobStore();
		blobStore.createContainerInLocation(null, "antmediaserver-sample-test");
		S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:9000")).build().start();
	}
}
