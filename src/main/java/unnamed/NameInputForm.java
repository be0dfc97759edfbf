/*
 * Shows a one-field form for a high-score name of up to 12 characters, prefilled with the
 * controller's player name. Its OK command calls the controller's submitName, which reads the text
 * back through getName.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameInputForm extends Form implements CommandListener {

    private TextField nameField;
    private GameController controller;
    private Command okCommand;

    public NameInputForm(GameController controller) {
        super(StringTable.strings[7]);
        
        this.controller = controller;

        nameField = new TextField(StringTable.strings[8], this.controller.playerName, 12, TextField.ANY);
        append(nameField);
        
        okCommand = new Command(StringTable.strings[13], Command.OK, 0);
        addCommand(okCommand);
        setCommandListener(this);
    }

    /**
     * Overwrites the constructor's prefill; the controller calls it right after constructing the
     * form.
     */
    public void setName(String name) {
        nameField.setString(name);
    }

    public String getName() {
        return nameField.getString();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            controller.submitName();
        }
    }
}
