/*
 * Forwards library GUI callbacks to the main activity's static handler as empty messages: two
 * codes when the message list changes, one on low memory.
 */
package pro.valrolin.pechkin;

import pro.valrolin.Bitmessage.BMMethodUpdateGui;

public class ActivityUpdateGui implements BMMethodUpdateGui {

	public ActivityUpdateGui() {
	}

	@Override
	public void updateMessageList() {
		MainActivity.handler.sendEmptyMessage(20);
		MainActivity.handler.sendEmptyMessage(21);
	}


	@Override
	public void lowMemory() {
		MainActivity.handler.sendEmptyMessage(30);
	}



}
