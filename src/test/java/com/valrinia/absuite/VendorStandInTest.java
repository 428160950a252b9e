package com.valrinia.absuite;

import com.valrinia.absuite.contract.TypeLic;
import com.valrinia.absuite.model.MainModel;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import javafx.scene.layout.BorderPane;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Jobs that need the vendor's stand-in (stubs/VendorStub.java) up, as .ci/run starts it. */
class VendorStandInTest {

    static boolean isUp() {
        try (Socket socket = new Socket()) {
            // The 500 ms timeout keeps a missing server from stalling; a refusal or timeout lands
            // in the catch and returns false.
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Test
    void theUpdateLabelIsEnabledWhenTheServerHasAnotherVersion() {
        // A false assumption marks the test skipped, not failed.
        assumeTrue(isUp(), "the vendor's stand-in is not running");
        Fx.init();
        MainModel.getInstance().getLicProperty().set(TypeLic.FREE_TRIAL);
        BorderPane root = Fx.load("Main.fxml");
        Fx.waitFor(() -> !Fx.find(root, "m_update").isDisable());
    }
}
