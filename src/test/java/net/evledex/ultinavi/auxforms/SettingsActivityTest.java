package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import net.evledex.testing.Start;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.UserSettings.*;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Settings opened with the main screen's button, the program started from its splash screen.
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule public WebService webService = new WebService();

    private MainActivity main;

    private SettingsActivity open() throws Exception {
        main = Start.mainScreen();
        click(main, R.id.button_settings);
        return next(main, SettingsActivity.class);
    }

    /** Opens the row's choice dialog, picks the item at position and presses OK. */
    private static void pick(Activity screen, String row, int position) {
        click(screen, row);
        choose(position);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static String title(MapConfig c) {
        return c.country + " - " + c.description + " v." + c.version;
    }

    @Test
    public void eachPreferenceIsChangedAndSaved() throws Exception {
        Start.placeMap("world");
        Start.placeMap("sampleton");
        // Voices need an edition that allows them: a car unit activated earlier.
        sbNaviApplication.licenseWasActivated(AppVersionType.Platinum);
        VoiceConfig.extractVoiceFromAssets("voices/kate_us.snd", false);
        VoiceConfig.extractVoiceFromAssets("voices/katerina_gr.snd", false);
        UserSettings.loadSettings();
        boolean snap = UserSettings.getSnapToRoad(), on = UserSettings.getStayAlwaysOn(), rec = UserSettings.getStartupRouteRecording(),
                replay = UserSettings.getRepeatRouteReplay(), auto = UserSettings.getAutoMapSwitch(), visible = UserSettings.getSearchOnlyInVisibleArea(),
                updates = UserSettings.getNotifyForUpdates(), sb4r = UserSettings.getEnableSb4R();
        String voice = UserSettings.getSelectedVoiceID(), map = UserSettings.getSelectedMapID();
        MapConfig sampleton = sbNaviApplication.mapConfigs.itemWithID(map);
        MapConfig world = sbNaviApplication.mapConfigs.itemAt(sbNaviApplication.mapConfigs.indexOf(sampleton) == 0 ? 1 : 0);

        SettingsActivity screen = open();
        for (String toggle : new String[] {"Updates Notifications", "Evledex4Real", "Snap to Road", "Stay Always On", "Startup Route Recording",
                "Repeat Route Simulation", "Auto-Map Switch", "Search In Visible Map Area"}) click(screen, toggle);
        click(screen, "2D");
        click(screen, "Fast speed (x4)");
        pick(screen, "daylight or night settings", MapColorsMode.Night.ordinal());
        pick(screen, "select your vehicle type", VehicleTypes.Truck.ordinal());
        pick(screen, "select you preferred voice", sbNaviApplication.voiceConfigs.indexOf(sbNaviApplication.voiceConfigs.itemWithID(voice)) == 0 ? 1 : 0);
        pick(screen, title(sampleton), sbNaviApplication.mapConfigs.indexOf(sbNaviApplication.mapConfigs.itemWithID(world.configID)));
        pick(screen, "select how routing is done", DijkstraSearchMode.Shortest.ordinal());
        pick(screen, "select which turns to avoid ...", DijkstraDirectedTurnsPenaltyMode.values().length - 1);
        pick(screen, "Layout scaling (needs app restart)", UIMagnificationFactor.Large150.ordinal());
        pick(screen, "Map labels font size", UIMagnificationFactor.Large200.ordinal());
        pick(screen, "select your preferred langauge", LangageCodes.Greek.ordinal());
        assertTrue(texts(screen).contains(title(world)));
        assertTrue(texts(screen).contains("Ελληνικά"));
        click(screen, R.id.button_right);

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(result.getBooleanExtra("EnableSb4RWasChanged", false));
        assertEquals(sb4r ? 2 : 1, result.getIntExtra("EnableSb4RAction", 0));
        assertTrue(result.getBooleanExtra("mapWasChanged", false));
        assertTrue(result.getBooleanExtra("fontMagnificationWasChanged", false));
        returnTo(main, screen); // the main screen reloads the map
        assertFalse(main.isFinishing());
        UserSettings.loadSettings();
        assertEquals(!sb4r, UserSettings.getEnableSb4R());
        assertEquals(!snap, UserSettings.getSnapToRoad());
        assertEquals(!on, UserSettings.getStayAlwaysOn());
        assertEquals(!rec, UserSettings.getStartupRouteRecording());
        assertEquals(!replay, UserSettings.getRepeatRouteReplay());
        assertEquals(!auto, UserSettings.getAutoMapSwitch());
        assertEquals(!visible, UserSettings.getSearchOnlyInVisibleArea());
        assertEquals(!updates, UserSettings.getNotifyForUpdates());
        assertEquals(LabelsDisplayModes.Mode2D, UserSettings.getLabelsDisplayMode());
        assertEquals(2, UserSettings.getSimulationSpeedUpFactor());
        assertEquals(MapColorsMode.Night, UserSettings.getMapColorsMode());
        assertEquals(VehicleTypes.Truck, UserSettings.getVehicleType());
        assertFalse(voice.equals(UserSettings.getSelectedVoiceID()));
        assertEquals(world.configID, UserSettings.getSelectedMapID());
        assertEquals(DijkstraSearchMode.Shortest, UserSettings.getDijkstraSearchMode());
        assertEquals(DijkstraDirectedTurnsPenaltyMode.values()[DijkstraDirectedTurnsPenaltyMode.values().length - 1], UserSettings.getDijkstraDirectedTurnsPenaltyMode());
        assertEquals(UIMagnificationFactor.Large150, UserSettings.getLayoutMagnificationFactor());
        assertEquals(UIMagnificationFactor.Large200, UserSettings.getLabelsMagnificationFactor());
        assertEquals(LangageCodes.Greek, UserSettings.getLangageCode());
    }

    @Test
    public void cancelWithUnsavedChangesAsksFirstAndDiscardKeepsTheStoredSettings() throws Exception {
        SettingsActivity screen = open();
        VehicleTypes vehicle = UserSettings.getVehicleType();
        pick(screen, "select your vehicle type", vehicle == VehicleTypes.Bus ? VehicleTypes.Truck.ordinal() : VehicleTypes.Bus.ordinal());
        click(screen, R.id.button_left);
        assertEquals("Do you want to discard unsaved changes?", message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        click(screen, R.id.button_left);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(vehicle, UserSettings.getVehicleType());
    }

    @Test
    public void eachSubScreenOpens() throws Exception {
        SettingsActivity screen = open();
        Object[][] rows = {{"System information", SystemInfoActivity.class}, {"Maps & voices", MapsListActivity.class},
                {"User Account", LoginActivity.class}, {"App Activation", CarActivationActivity.class}, {"User Macros", MacrosListActivity.class}};
        for (Object[] row : rows) {
            click(screen, (String) row[0]);
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // The main screen can ask for the activation screen at once.
        screen = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("showActivationScreen", true)).setup().get();
        assertEquals(CarActivationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
