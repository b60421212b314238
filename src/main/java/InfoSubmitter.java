import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Manages the info form UI (form, commands etc), user interactions,
 * validates the input, and sends the data out.
 */
final class InfoSubmitter implements Runnable, CommandListener
{

	private boolean finished = false;

	private boolean sending = false;

	private Displayable returnScreen = null;

	private Display display = null;

	private Form infoForm = null;

	private TextField nameField = null;

	private TextField birthField = null;

	private TextField phoneField = null;

	private List sexList = null;

	private Command okCommand = null;

	private Command backCommand = null;

	private Alert errorAlert = null;

	private Command alertCommands[] = new Command[2]; // retry / cancel on the error alert

	private Alert invalidAlert = null;

	private Command retryCommand = null;

	private static int selectedIndex = 0;

	private String userName = null;

	private String birthDate = null;

	private String phoneNumber = null;

	private String sexChoice = null;

	/**
	 * The screen current at construction is shown again once the flow finishes or is cancelled.
	 */
	public InfoSubmitter(MIDlet parentMidlet)
	{
		display = Display.getDisplay(parentMidlet);
		returnScreen = display.getCurrent();
		finished = false;
		sending = false;

		// create commands
		okCommand = new Command(Assets.getText(40), Command.OK, 1);
		backCommand = new Command(Assets.getText(41), Command.BACK, 1);

		// create the input form
		nameField = new TextField(Assets.getText(6), "", 10, TextField.ANY);

		nameField.setInitialInputMode("IS_SIMPLIFIED_HANZI");
		// 8 digits is the YYYYMMDD length validateInput requires.
		birthField = new TextField(Assets.getText(7), "", 8, TextField.NUMERIC);
		phoneField = new TextField(Assets.getText(9), "", 20, TextField.NUMERIC);

		infoForm = new Form(Assets.getText(4));
		infoForm.append(nameField);
		infoForm.append(birthField);
		infoForm.append(phoneField);

		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);
		
		sexList = new List(Assets.getText(10), List.EXCLUSIVE, new String[] {Assets.getText(11), Assets.getText(12)}, null);
		
		sexList.addCommand(okCommand);
		sexList.addCommand(backCommand);
		sexList.setCommandListener(this);

		// display a message in the alert if the input is invalid
		invalidAlert = new Alert(Assets.getText(48), Assets.getText(50), null,
				AlertType.WARNING);
		retryCommand = new Command(Assets.getText(45), Command.OK, 1);
		invalidAlert.addCommand(retryCommand);
		invalidAlert.setCommandListener(this);
		invalidAlert.setTimeout(Alert.FOREVER); // stays until dismissed

		// create the alert shown if sending the info fails
		errorAlert = new Alert(Assets.getText(49), Assets.getText(51), null,
				AlertType.WARNING);
		errorAlert.setTimeout(Alert.FOREVER); // stays until dismissed
		alertCommands[0] = new Command(Assets.getText(44), Command.OK, 1);
		alertCommands[1] = new Command(Assets.getText(46), Command.CANCEL, 1);
		errorAlert.addCommand(alertCommands[0]);
		errorAlert.addCommand(alertCommands[1]);
		errorAlert.setCommandListener(this);
	}

	public final void showForm()
	{
		display.setCurrent(infoForm);
		// This thread only resets finished. isFinished turns true on success, cancel or OK on the
		// error alert.
		Thread t = new Thread(this);
		t.start();
	}

	public final boolean isFinished()
	{
		return finished;
	}

	public final void run()
	{
		finished = false;
	}

	private static String urlEncode(String str)
	{
		String encoded = "";
		byte[] bytes = null;

		// take the string in utf-8 format and convert it to hex
		try {
			bytes = str.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();	
			return null;
		}
			
		if (bytes == null) return null;

		// Every byte is escaped, ASCII included. 'A' (0x41) becomes "%41", and a negative byte
		// gives "ffffffe4", whose last two chars become "%E4".
		for(int i=0; i<bytes.length; i++) {
			
			String tmp = Integer.toHexString(bytes[i]);
			
			tmp = tmp.substring(tmp.length()-2, tmp.length());
			encoded += "%" + tmp;
			
		}
		
		return encoded.toUpperCase();

	}

	/**
	 * Sends the entered info to the server.
	 */
	private void sendInfo()
	{
		// birth and tel go in unescaped; they come from NUMERIC fields already checked by
		// validateInput.
		String url = JYWrapper.config.getValue("CNF", "SERVER") + "/GameServer/Server?prjname=PROJECT_ID&version=001&operate=sendinfo&name="

		+ urlEncode(userName) + "&sex=" + urlEncode(sexChoice) + "&birth=" + birthDate

				+ "&tel=" + phoneNumber;

		String response = null;

		try {

			response = httpGet(url);
			
			// Only a non-null response counts as sent, since readAll returns null on a failed
			// read.
			sending = true;
			

		} catch (Exception e) {
			e.printStackTrace();
			sending = false;

		}

		if (response == null) {
			sending = false; // no response from server
		}

		// On failure the error alert can send again with the same stored values.
		if (sending) {
			// indicate the data has been successfully sent.
			finished = true;
			display.setCurrent(returnScreen);
		} else {
			// alert to indicate an error has occurred
			display.setCurrent(errorAlert);
		}

	}

	/**
	 * Sends the info on its own thread, so the screen goes on while it waits for the server.
	 */
	private void sendInBackground()
	{
		new Thread() {
			public void run()
			{
				sendInfo();
			}
		}.start();
	}

	/**
	 * Validates the input.
	 */
	private boolean validateInput()
	{
		boolean birthOK = false;
		boolean phoneOK = false;

		birthOK = true;

		if (birthDate != null && birthDate != "" && birthDate.length() == 8

		) {
			try {
				int value = Integer.parseInt(birthDate);

				// For 19991231 the year is 19 (the first two digits), the month is 1231 / 100 = 12
				// and the day is 31. Days up to 31 pass for every month.
				int year = value / 1000000;
				
				if (year != 19 && year != 20){
					
					birthOK = false;
				}

				int month = (value % 10000) / 100;
				
				if (month == 0 || month > 12) {

					birthOK = false;
				}

				int day = value % 100;
				
				if (day == 0 || day > 31){
					
					birthOK = false;
				}

			} catch (NumberFormatException nfe) {

				birthOK = false;

			}

		} else {
			birthOK = false;
		}

		// check the phone number input, and set the flag
		phoneOK = true;
		// The phone is accepted at 7 to 20 chars after trimming.
		if (phoneNumber == null || phoneNumber == "" || phoneNumber.length() < 7

				|| phoneNumber.length() > 20) {

			phoneOK = false;
		}

		return phoneOK && birthOK; // both the inputs are OK
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Commands are matched by label text, so any command with an equal label takes that
		// branch.
		String command_label = command.getLabel();
		if (Assets.getText(40).equals(command_label)) { // OK selected

			if (displayable.equals(infoForm)) { // OK on form, further validate

				userName = nameField.getString().trim();
				
				birthDate = birthField.getString().trim();
				
				phoneNumber = phoneField.getString().trim();

				if (validateInput()) {
					
					display.setCurrent(sexList);

				} else {
					display.setCurrent(invalidAlert);
				}

			} 
			else if (displayable.equals(sexList)) {
				
				// This is static, so the last selection is shared by all instances.
				selectedIndex = sexList.getSelectedIndex();
				
				sexChoice = sexList.getString(selectedIndex);
				
				sendInBackground();

			}
			else if (displayable.equals(errorAlert)) { // OK on error alert: give up and return
				finished = true;
				display.setCurrent(returnScreen);
			}
		} else if (Assets.getText(41).equals(command_label
				)) { // Back selected

			if (displayable.equals(sexList)) { // Back on the sex list
				display.setCurrent(infoForm);
			}

		} else if (Assets.getText(45).equals(command_label
						)) { // Return to the input form

			if (displayable.equals(invalidAlert)) {
				display.setCurrent(infoForm);
			}

		} else if (Assets.getText(44).equals(command_label
				)) { // Send again

			if (displayable.equals(errorAlert)) {
				sendInBackground();

			}

		} else if (Assets.getText(46).equals(command_label
				)) { // Cancel
			if (displayable.equals(errorAlert)) { // cancel on error alert
				finished = true;
				display.setCurrent(returnScreen);
			}

		} else if (Assets.getText(42).equals(command_label
						)) {
			if (displayable.equals(errorAlert)) { // back to the sex list
				display.setCurrent(sexList);
			}

		} 
		
	}

	private static String httpGet(String url) throws IOException
	{
		HttpConnection c = null;
		InputStream is = null;
		// The stream and connection are closed even when reading throws, and the IOException still
		// reaches sendInfo.
		try {

			c = (HttpConnection) Connector.open(url);

			is = c.openInputStream();

			// The HTTP response from server is read to its end: the length may be unknown (-1)
			return ConfigFile.readAll(is);

		} finally {

			if (is != null) {
				is.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}

}
