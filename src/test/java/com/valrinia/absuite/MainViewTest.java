/*
 * Checks the main window's licence gate, licence loading and the bell toggle. The licence lives in
 * the MainModel singleton shared by every test, so tests that change it set the trial back.
 */
package com.valrinia.absuite;

import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.TypeLic;
import com.valrinia.absuite.model.MainModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.SVGPath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainViewTest {

    @BeforeAll
    static void setUp() {
        Fx.init();
    }

    @Test
    void withoutALicenceTheLicenceScreenShowsAndTheIconBarIsBlocked() {
        // With no licence loaded the app runs on the trial.
        assertEquals(TypeLic.FREE_TRIAL, MainModel.getInstance().getLicProperty().get());
        BorderPane root = Fx.load("Main.fxml");
        // The centre holds the licence screen, with its activate button.
        assertNotNull(Fx.find((Parent) root.getCenter(), "b_act"));
        for (String id : new String[]{"m_count", "m_setting", "m_help", "m_bell"}) {
            assertTrue(Fx.find(root, id).isDisable(), id);
        }
    }

    @Test
    void aLicenceTextNotSignedWithTheVendorsKeyOpensNothing() {
        // An encoded text that is not a licence the app accepts.
        System.setProperty(Constants.PROP_LIC, "bm90IGEgbGljZW5jZQ==");
        MainModel.getInstance().reloadLicense();
        // An empty FX task waits until anything reloadLicense queued on the FX thread has run.
        Fx.run(() -> { });
        assertEquals(TypeLic.FREE_TRIAL, MainModel.getInstance().getLicProperty().get());
        // Cleared so later tests do not load it.
        System.clearProperty(Constants.PROP_LIC);
    }

    @Test
    void licenceKeysAreCheckedThenRefusedAndTheLicenceStaysFree() {
        MainModel.getInstance().getLicProperty().set(TypeLic.FREE_TRIAL);
        Parent view = Fx.load("License.fxml");

        // An empty key field is refused before any other check.
        Fx.later(() -> Fx.click(Fx.find(view, "b_act")));
        assertEquals("Enter a valid license key", Fx.answer(ButtonType.OK));

        // A key of five dash-separated groups of five passes the local format check.
        Fx.run(() -> ((TextField) Fx.find(view, "vFieldLic")).setText("AAAAA-BBBBB-CCCCC-DDDDD-EEEEE"));
        Fx.later(() -> Fx.click(Fx.find(view, "b_act")));
        String refusal = Fx.answer(ButtonType.OK);
        // The refusal text is checked only when VendorStandInTest.isUp() is true; otherwise only
        // the unchanged licence is checked.
        if (VendorStandInTest.isUp()) {
            assertTrue(refusal.startsWith("License refused"), refusal);
        }
        assertEquals(TypeLic.FREE_TRIAL, MainModel.getInstance().getLicProperty().get());
    }

    @Test
    void theBellSwitchesTheSoundSettingAndItsIcon() {
        MainModel.getInstance().getLicProperty().set(TypeLic.PRO);
        System.setProperty(Constants.PROP_BELL, "on");
        BorderPane root = Fx.load("Main.fxml");
        SVGPath bell = Fx.find(root, "vPathBell");

        // Each click flips the bell property and swaps the icon's path.
        Fx.run(() -> Fx.click(Fx.find(root, "m_bell")));
        assertEquals("off", System.getProperty(Constants.PROP_BELL));
        assertEquals(Constants.BELL_OFF, bell.getContent());

        Fx.run(() -> Fx.click(Fx.find(root, "m_bell")));
        assertEquals("on", System.getProperty(Constants.PROP_BELL));
        assertEquals(Constants.BELL, bell.getContent());
        assertNotEquals(null, root.getCenter().lookup("#vTableCount"));
        // Restores the state that Fx's static block sets up.
        System.setProperty(Constants.PROP_BELL, "off");
        MainModel.getInstance().getLicProperty().set(TypeLic.FREE_TRIAL);
    }
}
