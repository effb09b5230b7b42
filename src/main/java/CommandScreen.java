/*
 * Base for full-screen canvas screens. It keeps two soft-key command slots and sends key codes
 * either to Application.handleCommand or to the subclass's onKey. A screen is painted as subclass
 * content, then a command bar, then the wait mark. Sizes, repaints and clipping all go through
 * GameCanvas.instance, and the helpers that narrow the clip restore a full-screen clip afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class CommandScreen {

	/**
	 * Slot 0 is the left soft key, reached by keyCode -6 or FIRE. Slot 1 is the right soft key,
	 * reached by keyCode -7 or 0. A null slot shows no key and lets the key fall through to onKey.
	 */
	public Command[] commands = new Command[2];
	public Application application;
	public static final Font smallFont = Font.getFont(0, 1, 0);
	/**
	 * Both fonts are the system face in bold at medium size.
	 */
	public static final Font defaultFont = Font.getFont(0, 1, 0);

	public Font font = defaultFont;
	/**
	 * Static, so a single flag guards painting for every screen at once: render returns
	 * immediately while another render is in progress.
	 */
	public static boolean isPainting = false;

	public static final void drawTiledStrip(Graphics graphics, int y, final int height)
	{
		graphics.setClip(0, y, GameCanvas.instance.getWidth(), height);
		
		final int tileSize = 26;
		final int end = y + height;
		
		// Tiles image 2 every 26 pixels down until the strip is covered, and the clip trims the
		// last tile. For example, height 30 draws two tiles and shows only 4 rows of the second.
		while(y < end)
		{
			graphics.drawImage(Assets.getImage(2), 0, y, Graphics.TOP | Graphics.LEFT);
			y += tileSize;
		}
		
		graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
	}
	
	public final int gameAction(int keyCode) {
		int gameAction;
		try {
			gameAction = GameCanvas.instance.getGameAction(keyCode);
			// soft keys that report FIRE are not treated as a game action
			if(gameAction == Canvas.FIRE && (keyCode == -6 || keyCode == -7))
				gameAction = 0;
		} catch (final Exception e) {
			gameAction = 0;
		}
		return gameAction;
	}

	public void handleKey(int keyCode)
	{
		int action = gameAction(keyCode);
		// Command slots take priority: a key reaches onKey only when its slot is empty or no
		// application is attached.
		if((keyCode == -6 || action == Canvas.FIRE) && application != null && commands[0] != null)
		{
			application.handleCommand(commands[0], this);
			return;
		}
		if((keyCode == -7 || keyCode == 0) && application != null && commands[1] != null)
		{
			application.handleCommand(commands[1], this);
			return;
		}
		onKey(keyCode);
	}

	public final void addCommand(final Command newCommand)
	{
		int place = 0;

		if(newCommand.getCommandType() == Command.BACK || newCommand.getCommandType() == Command.STOP)
			place = 1;
		
		// BACK and STOP prefer slot 1 and all other types prefer slot 0. If the preferred slot is
		// taken, the command goes to the other slot and replaces whatever is there. So two OK
		// commands fill slot 0 and then slot 1.
		if(commands[place] == null)
			commands[place] = newCommand;
		else
			commands[  1 - place] = newCommand;
	}
	
	public abstract void paintContent(Graphics graphics);

	public final void repaintScreen()
	{
		GameCanvas.instance.repaint();
	}

	public void onKey(int keyCode) {
	}

	public void advance() {
	}

	public static final void drawAlignedString(Graphics graphics, String text, int x, int y, int anchor) {
		Font font = graphics.getFont();
		if((anchor & Graphics.HCENTER) != 0)
			x -= font.stringWidth(text) / 2;
		else if((anchor & Graphics.RIGHT) != 0)
			x -= font.stringWidth(text);
		if((anchor & Graphics.VCENTER) != 0)
			y -= font.getHeight() / 2;
		else if((anchor & Graphics.BOTTOM) != 0)
			y -= font.getHeight();
		// Anchors are applied by hand, and the text is then drawn TOP|LEFT 2 pixels lower. For
		// example, HCENTER with a 40-pixel-wide string at x=100 draws from x=80.
		y += 2;
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public abstract void onEnter();

	public void onKeyReleased(int i) {
	}

	// draws the image mirrored horizontally, one pixel column at a time
	public final void drawMirroredImage(Graphics g, Image image, int x1, int y1, int x2a, int y2a, int maxIter, int height)
	{
		// Screen column x+i shows image column x2a+maxIter-1-i. The maxIter columns starting at
		// x2a therefore appear reversed, with their right end at x1, and image rows from y2a
		// appear from y1 for height rows.
		int x = x1 - (maxIter - 1);
		for(int i = maxIter-1; i >= 0; i--)
		{	
			g.setClip(x + i, y1, 1, height);
			g.drawImage(image, x - x2a - maxIter + 1 + 2*i, y1 - y2a, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
	}

	public void onShow() {
	}

    public static final int getTitleImageId() {
        return (Localization.language.compareTo("ru") != 0) ? 5 : 6;
    }

	public final void drawCommands(Graphics graphics)
	{        
        if(commands[0] == null && commands[1] == null)
            return;
		graphics.setClip(0, 0, getScreenWidth(), GameCanvas.instance.getHeight());

		drawTiledStrip(graphics, getCommandBarTop(), 26);
		graphics.setColor(0);
		graphics.setFont(font);

        if(commands[0] != null && commands[0] != Application.clearCommand)
            drawSoftKey(graphics, commands[0], true);
        if(commands[1] != null && commands[1] != Application.clearCommand)
            drawSoftKey(graphics, commands[1], false);
	}

	public final void flushRepaints()
	{
        GameCanvas.instance.serviceRepaints();
	}

	public final int getCommandBarTop()
	{
        // The 26-pixel bar is reserved only while a command is set; with none, content may use the
        // full height.
        if(commands[0] == null && commands[1] == null)
			return GameCanvas.instance.getHeight();
		else
			return GameCanvas.instance.getHeight() - 26;
	}

	public final void render(Graphics graphics)
	{
        if(isPainting)
            return;
        isPainting = true;
        paintContent(graphics);
		drawCommands(graphics);
        if(Application.waiting) {
            Application.drawWaitMark(graphics);
        }
        isPainting = false;
	}

	public final void drawSoftKey(Graphics graphics, Command command, boolean leftSoftkey)
	{
		// Labels must be decimal numbers, since they are string ids for Localization.getString. Id
		// 59 shows ScoreSubmitter.pubDescription instead.
		int labelNumber = Integer.parseInt(command.getLabel());
		if(leftSoftkey)
		{
			graphics.drawImage(Assets.getImage(3), 0, getCommandBarTop() + 2, Graphics.TOP | Graphics.LEFT);
			if(labelNumber == 59) {
				drawAlignedString(graphics, ScoreSubmitter.pubDescription, 2, getCommandBarTop() + 2 + 11, Graphics.LEFT | Graphics.VCENTER);
			} else {
				drawAlignedString(graphics, Localization.getString(labelNumber), 2, getCommandBarTop() + 2 + 11, Graphics.LEFT | Graphics.VCENTER);
			}
		}
		else
		{
			// The right key reuses image 3 mirrored, 84 by 22 pixels ending at the last screen
			// column, with its text right-aligned 2 pixels from the edge.
			drawMirroredImage(graphics, Assets.getImage(3), getScreenWidth() - 1, getCommandBarTop() + 2, 0, 0, 84, 22);
			if(labelNumber == 59) {
				drawAlignedString(graphics, ScoreSubmitter.pubDescription, getScreenWidth() - 2, getCommandBarTop() + 2 + 11, Graphics.RIGHT | Graphics.VCENTER);
			} else {
				drawAlignedString(graphics, Localization.getString(labelNumber), getScreenWidth() - 2, getCommandBarTop() + 2 + 11, Graphics.RIGHT | Graphics.VCENTER);
			}
		}
	}

	public final int getScreenWidth() {
		return GameCanvas.instance.getWidth();
	}

	public final int getScreenHeight() {
		return GameCanvas.instance.getHeight();
	}

	public void onHide() {
	}
}
