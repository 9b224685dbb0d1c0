/*
 * Shows a settings screen with five checkboxes and a name field, filled from the midlet's current
 * values. Nothing takes effect until the back command. commandAction then returns to the main
 * menu, copies the checkbox states into the midlet, starts or stops the music, sends a changed
 * name through the hub, and saves every setting through SaveStore. showScreen must be called to
 * make the form current and to register it as its own command listener.
 */
package unnamed;

import Sablona.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SettingsForm extends Form implements CommandListener {
    /**
     * The label is captured when the class is initialised, so TextResources must already be loaded
     * before SettingsForm is first used.
     */
    private static final Command backCommand = new Command(TextResources.textBack, Command.BACK, 0);

    /**
     * The order of these five entries matches the indices used with optionSound to optionNoDamage
     * below.
     */
    private ChoiceGroup optionsGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
        new String[] {
            TextResources.textSounds,
            TextResources.textMusic,
            TextResources.textEffects,
            TextResources.textNoDrowning,
            TextResources.textNoDamage
        },
        null);

    private TextField nameField;
    private Main midlet;

    public SettingsForm(Main midlet) {
        super("");
        // The name is limited to 10 characters.
        nameField = new TextField(TextResources.textName, "", 10, TextField.ANY);
        setTitle(TextResources.textSettings);
        this.midlet = midlet;

        nameField.setString(midlet.playerName);

        String[] levelStrings = new String[midlet.levelCount];
        for (int i = 0; i < midlet.levelCount; i++) {
            levelStrings[i] = "Level " + (i + 1);
        }

        append(optionsGroup);
        append(nameField);

        optionsGroup.setSelectedIndex(0, midlet.optionSound);
        optionsGroup.setSelectedIndex(1, midlet.optionMusic);
        optionsGroup.setSelectedIndex(2, midlet.optionEffects);
        optionsGroup.setSelectedIndex(3, midlet.optionNoDrowning);
        optionsGroup.setSelectedIndex(4, midlet.optionNoDamage);

        addCommand(backCommand);
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd != backCommand) return;

        midlet.display.setCurrent(midlet.mainMenu);

        if (midlet.screen == 2) {
            midlet.menuOpen = false;
            midlet.battle.inMenu = false;
        }

        midlet.optionSound = optionsGroup.isSelected(0);
        midlet.optionMusic = optionsGroup.isSelected(1);

        // optionMusic switches music on and forces optionSound off, so the two can never both be
        // saved as true.
        if (midlet.optionMusic) {
            midlet.optionSound = false;
            // playLooped is called only when the music is not already playing, because the player
            // rejects a new loop count while started. A count of -1 loops the track until stop is
            // called.
            if (!midlet.musicPlayer.isStarted(0)) {
                midlet.musicPlayer.playLooped(0, -1);
            }
        } else if (midlet.musicPlayer.isStarted(0)) {
            midlet.musicPlayer.stop(0);
        }

        midlet.optionEffects = optionsGroup.isSelected(2);
        midlet.optionNoDrowning = optionsGroup.isSelected(3);
        midlet.optionNoDamage = optionsGroup.isSelected(4);
        // useOptions runs after all five flags are set, so it sees their final values.
        midlet.useOptions();

        String newName = nameField.getString();

        // A changed name is sent to the other players (message type 22)
        if (newName.compareTo(midlet.playerName) != 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeByte(22);
                dos.writeUTF(newName);
                dos.flush();
                midlet.hub.sendBuffer(baos);
            } catch (Exception ex) {
                midlet.battle.reportError(ex, " cought in ZmenaJmena", -1);
            }
            // When screen is 2, the local entry in BattleEngine.playerNames is also updated, and
            // this happens even if sending failed.
            if (midlet.screen == 2) BattleEngine.playerNames[midlet.battle.localPlayerIndex] = newName;
        }

        midlet.playerName = nameField.getString();
        // saveSettings writes the Main fields that were just set, including the new name.
        SaveStore.saveSettings();
        System.gc();
    }

    public void showScreen(Display display) {
        midlet.display.setCurrent(this);
        setCommandListener(this);
    }
}
