package io.meltedor.rest;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Application {
	interface Watcher {
		void watch(String streamId) throws Exception;
	}

	public static void main(String[] args) {
		UploadToWasabiService service = new AnnotationConfigApplicationContext("io.meltedor.rest").getBean(UploadToWasabiService.class);
		for (String streamId : args) {
			for (Watcher watcher : new Watcher[] {service::uploadHlsFileIntoWasabi, service::saveTsInfoIntoMongoDB}) {
				new Thread(() -> {
					try {
						watcher.watch(streamId);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}).start();
			}
		}
	}
}
