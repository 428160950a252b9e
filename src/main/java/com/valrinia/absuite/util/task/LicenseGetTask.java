/*
 * Requests a trial or an activation from the licensing service for this machine, identified by
 * today's date and its first MAC address. A 200 reply stores the returned license text in a system
 * property, reloads the license in MainModel and shows a confirmation. Any other status fails the
 * task with the reply body as its message.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.model.MainModel;
import com.valrinia.absuite.util.AlertManager;
import com.valrinia.absuite.util.Strings;
import com.valrinia.absuite.util.Tools;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;

public class LicenseGetTask extends Task<Void> {

    /**
     * Selects both the endpoint suffix and whether the lic field is sent.
     */
    private final boolean mIsTrial;
    private final String mLicKey;

    public LicenseGetTask(boolean isTrial, String licKey) {
        mIsTrial = isTrial;
        mLicKey = licKey;
    }

    @Override
    protected Void call() throws Exception {
        final String date = Strings.formatYMD(System.currentTimeMillis());
        final String mac = Tools.getMacs().get(0);

        // An empty first address is reported as having no network.
        if (mac.length() == 0) {
            throw new Exception("NO INTERNET");
        }

        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).connectTimeout(Duration.ofSeconds(3)).build();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://licensing.example/license" + (mIsTrial ? "/trial" : "/activate")))
                .POST(HttpRequest.BodyPublishers.ofString("date=" + date + "&mac=" + URLEncoder.encode(mac, StandardCharsets.UTF_8) + "&encoder=1" + (mIsTrial ? "" : "&lic=" + URLEncoder.encode(String.valueOf(mLicKey), StandardCharsets.UTF_8)))).header("Content-Type", "application/x-www-form-urlencoded").build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            //store copy of the license encoded for future uses
            System.setProperty("abs.lic", response.body().trim());
            MainModel.getInstance().reloadLicense();
            AlertManager.showAlert("", mIsTrial ? "TRIAL STARTED, 15 days left" : "Successful license activation", Alert.AlertType.INFORMATION);
            return null;
        }
        throw new Exception(response.body());
    }
}
