/*
 * Gates the app on a launch count and an optional link, showing one of three single-option menus.
 * The constructor reads the link and limits from Storage texts, then bumps a count persisted in
 * record "pc". Its state, or a key passed to handleKey, picks which menu update shows. update
 * builds the menus lazily and maps the chosen action: 1 or 5 returns 4 and resets, 24 opens the
 * link and finishes, and 6 finishes. Once finished, update destroys the midlet.
 */
import javax.microedition.lcdui.Image;

public final class UpgradeGate
	implements Runnable
{
	MenuComponent currentMenu;
	int state;
	int pendingCode;
	int timeoutMs;
	boolean exitRequested;
	private MenuComponent[] menus;
	private String linkUrl;
	private int launchCount;
	private int launchLimit;
	private boolean hasLink;
	boolean linkAvailable;
	boolean finished;
	
	public UpgradeGate()
	{
		state = 0;
		final String url = Storage.getText(10);
		linkAvailable = url != null;
		linkUrl = url;
		// A null url also leaves hasLink true, but linkAvailable is then false, so update returns
		// 2 before any menu is built.
		hasLink = !"nolink".equals(linkUrl);
		final String availabilityDelay = Storage.getText(11);
		if(availabilityDelay != null)
			timeoutMs = Integer.parseInt(availabilityDelay) * 1000;
		final String launchLimit = Storage.getText(12);
		if(launchLimit != null)
		{
			this.launchLimit = Integer.parseInt(launchLimit);
			if(this.launchLimit != 0)
			{
				// The count is held in a single signed byte, so it wraps past 127.
				byte[] launchCount = Storage.readRecord("pc");
				if(launchCount != null)
					this.launchCount = launchCount[0];
				else
					launchCount = new byte[1];
				this.launchCount++;
				launchCount[0] = (byte)this.launchCount;
				Storage.writeRecord("pc", launchCount, 1);
				// With a limit of 3, the fourth launch makes the count 4, which exceeds 3, so the
				// gate starts in state 1.
				if(this.launchCount > this.launchLimit)
					state = 1;
			}
		}
	}
	
	public final boolean handleKey(int keyCode)
	{
		if(!linkAvailable)
			return false;
		if(keyCode == 2)
		{
			Storage.saveLaunchCount();
			if(launchCount > launchLimit)
				state = 1;
			else
				state = 0;
			return true;
		}
		if(keyCode == 4)
		{
			exitRequested = false;
			state = 2;
			return true;
		}
		return false;
	}
	
	public final int update(int step)
	{
		if(!linkAvailable)
			return 2;
		if(finished)
			return 0;
		int result = 0;
		if(menus == null)
			buildMenus();
		// state indexes menus 0 to 2. Switching menus refreshes the new one and skips action
		// handling until the next call.
		if(currentMenu == null || currentMenu != menus[state])
		{
			currentMenu = menus[state];
			currentMenu.refresh();
		}
		else
		{
			final int[] act;
			if((act = currentMenu.update(step)) != null)
				if(act[1] == 1)
				{
					exitRequested = true;
					result = 4;
				}
				else if(act[1] == 24)
				{
					AppMain.platformRequest(linkUrl);
					finished = true;
				}
				else if(act[1] == 5)
				{
					exitRequested = true;
					result = 4;
				}
				else if(act[1] == 6)
					finished = true;
		}
		// A non-zero result drops the menus, so the next update rebuilds them from current counts.
		if(result != 0)
		{
			state = 0;
			Storage.clearSoftKeys();
			currentMenu = null;
			menus = null;
		}
		if(finished)
			try
			{
				AppMain.midlet.destroyApp(false);
			}
			catch(final Exception ignored)
			{
			}
		return result;
	}
	
	public final void run()
	{
	}
	
	public final void buildMenus()
	{
		String noLink;
		String label = Storage.getText(131087);
		String launchMsg;
		if(launchLimit > 0)
		{
			int remaining = 0;
			remaining += launchLimit - launchCount;
			// The remaining count includes this launch: a limit of 5 and a count of 2 show "4".
			final String[] formatArgs = {"" + (remaining + 1)};
			label = label + "\\n" + Storage.formatText(Storage.getText(131088), formatArgs);
			if(launchCount > launchLimit)
				launchMsg = Storage.getText(131089);
			else
				launchMsg = Storage.getText(131090);
		}
		else
			launchMsg = Storage.getText(131090);
		String linkMsg;
		if(hasLink)
		{
			Storage.showMessage(24, 131091, null, 0);
			linkMsg = launchMsg + "\\n" + Storage.getText(48);
			noLink = Storage.getText(54);
		}
		else
		{
			noLink = Storage.getText(131092);
			linkMsg = launchMsg + "\\n" + noLink;
		}
		menus = new MenuComponent[3];
		final String title = Storage.getText(131093);
		menus[0] = new MenuComponent();
		menus[0].init(1, 2, 0);
		menus[0].setTitle(title, (Image) null, 1);
		menus[0].addOption(1, 1, label, (Image[]) null, 0);
		menus[0].actions[0] = 1;
		menus[0].setSize(Storage.getWidth(), Storage.getHeight(), false);
		menus[1] = new MenuComponent();
		menus[1].init(1, 2, 0);
		menus[1].setTitle(title, (Image) null, 1);
		menus[1].addOption(1, 1, linkMsg, (Image[]) null, 0);
		if(hasLink)
			menus[1].actions[0] = 24;
		menus[1].actions[1] = 6;
		menus[1].setSize(Storage.getWidth(), Storage.getHeight(), false);
		menus[2] = new MenuComponent();
		menus[2].init(1, 2, 0);
		menus[2].setTitle(title, (Image) null, 1);
		menus[2].addOption(1, 1, noLink, (Image[]) null, 0);
		if(hasLink)
			menus[2].actions[0] = 24;
		// Over the limit, menu 2's second action finishes the app. Otherwise it returns 4 through
		// action 5.
		if(launchCount > launchLimit)
			menus[2].actions[1] = 6;
		else
			menus[2].actions[1] = 5;
		menus[2].setSize(Storage.getWidth(), Storage.getHeight(), false);
	}
	
	public final String getLink()
	{
		if(!linkAvailable)
			return null;
		return Storage.getText(53);
	}
	
	public final int getLinkState()
	{
		if(linkAvailable)
			return 4;
		return 2;
	}
}
