/*
 * Downloads the update file and reports whether the version it announces differs from the version
 * in the system properties. A non-200 reply, or a file with no matching line, yields false.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.contract.Constants;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Scanner;

import javafx.concurrent.Task;

public class UpdateCheckTask extends Task<Boolean> {

    @Override
    protected Boolean call() throws Exception {

        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).connectTimeout(Duration.ofSeconds(3)).build();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(Constants.URL_UPDATE_FILE))
                .GET()
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {//success connect 200
            try (Scanner sc = new Scanner(response.body())) {
                while (sc.hasNext()) {
                    String line = sc.nextLine().trim();
                    //parsing the file to get the Version value - REGEX
                    if (line.matches("Version=\"(\\d{3}\\.){3}0\"")) {
                        // A plain substring test, so any difference counts as an update, not only
                        // a higher version; a default applies when the property is unset.
                        return !line.contains(System.getProperty(Constants.PROP_VERSION, "999.999.999"));
                    }
                }
            }
        }
        return false;
    }

}
