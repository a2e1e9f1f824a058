package com.tellelor.stubs;

import io.findify.s3mock.S3Mock;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * STAND-IN for Amazon S3: the served package s3mock answers GET requests for bucket
 * Wanderful_DATA from a copy (under target/) of the seed folder stubs/s3, which holds
 * Sampler/DATA/<each file FILESIZES.TXT lists>.
 */
public class S3StandIn {

	/** Starts S3 on 127.0.0.1 at a free port and returns its endpoint, for s3.endpoint. */
	public static String start(Path seed, Path copy) throws IOException {
		try (Stream<Path> files = Files.walk(seed)) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = copy.resolve(seed.relativize(from).toString());
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else {
					Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		S3Mock.create(port, copy.toString()).start();
		return "http://127.0.0.1:" + port;
	}
}
