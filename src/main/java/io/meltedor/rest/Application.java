/*
 * Builds a Spring context from io.meltedor.rest. For each stream id in args, it starts one
 * uploadHlsFileIntoWasabi thread and one saveTsInfoIntoMongoDB thread.
 */
package io.meltedor.rest;

import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.function.ThrowingConsumer;

public class Application {
	public static void main(String[] args) {
		UploadToWasabiService service = new AnnotationConfigApplicationContext("io.meltedor.rest").getBean(UploadToWasabiService.class);
		for (String streamId : args) {
			for (ThrowingConsumer<String> watcher : List.<ThrowingConsumer<String>>of(service::uploadHlsFileIntoWasabi, service::saveTsInfoIntoMongoDB)) {
				// Spring's ThrowingConsumer.accept rethrows checked exceptions unchecked, so a
				// failure ends only that thread.
				new Thread(() -> watcher.accept(streamId)).start();
			}
		}
	}
}
