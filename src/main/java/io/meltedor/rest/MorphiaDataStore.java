/*
 * Spring bean that opens one Morphia datastore on database WebRTCAppEE when constructed, using
 * system property mongodb.uri or localhost, and saves TsSegment entities.
 */
package io.meltedor.rest;

import com.amnimo.ams.plugin.media.stream.model.TsSegment;
import com.mongodb.client.MongoClients;

import dev.morphia.Datastore;
import dev.morphia.Morphia;

import org.springframework.stereotype.Component;

@Component(value="morphiaDataStore")
public class MorphiaDataStore {
	private final Datastore datastore = Morphia.createDatastore(MongoClients.create(System.getProperty("mongodb.uri", "mongodb://localhost")), "WebRTCAppEE");

	public void saveTsSegments(TsSegment tsSegment) {
		datastore.save(tsSegment);
	}
}
