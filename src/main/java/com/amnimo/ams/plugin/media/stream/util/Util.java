/*
 * Shares one S3 client for Wasabi-style storage and parses ISO-8601 timestamps that carry an
 * offset.
 */
package com.amnimo.ams.plugin.media.stream.util;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.time.OffsetDateTime;
import java.util.Date;

public class Util {
	/**
	 * Built when the class loads, so wasabi.endpoint must be set before then. The region is fixed
	 * to us-east-1, and path-style addressing puts the bucket in the URL path.
	 */
	public static final AmazonS3 AMAZON_S3_CLIENT = AmazonS3ClientBuilder.standard()
			.withEndpointConfiguration(new EndpointConfiguration(System.getProperty("wasabi.endpoint", "https://s3.wasabisys.com"), "us-east-1"))
			.withPathStyleAccessEnabled(true).build();

	/**
	 * Input must carry an offset: 2026-12-10T10:00:02.500+01:00 gives the instant 09:00:02.500Z.
	 */
	public static Date ParseISO8601Datetime(String datetime) {
		return Date.from(OffsetDateTime.parse(datetime).toInstant());
	}
}
