/*
 * Shows text wrapped to the screen width as a scrolled, vertically centred list above the command
 * bar, with optional blinking lines, an embedded image and scroll indicators. setText or
 * setTextWithImage wraps the text into lines and resets the scroll. paintContent derives row
 * height and the visible row count from the current bar position and clamps scrollOffset.
 * handleScrollKey then moves the offset using the geometry from the last paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollTextScreen extends CommandScreen {

	public String[] lines;
	public static Font textFont = smallFont;

	public int viewWidth = getScreenWidth();
	public int listBottom;
	private int commandBarTop = getCommandBarTop();
	public int lineHeight;
	public int scrollOffset = 0;
	public String text;
	public Image image = null;

	public void paintContent(final Graphics graphics) {

		graphics.drawImage(Assets.getImage(11), 0, 0, Graphics.TOP | Graphics.LEFT);
		commandBarTop = getCommandBarTop();

		graphics.drawImage(Assets.getImage(10), 0, commandBarTop, Graphics.BOTTOM | 4);
		listBottom = commandBarTop - 66;
		graphics.drawImage(Assets.getImage(9), viewWidth, commandBarTop, Graphics.BOTTOM | Graphics.RIGHT);

		if(listBottom > commandBarTop - 60)
			listBottom = commandBarTop - 60;

		graphics.setColor(0);
		graphics.setFont(textFont);
		lineHeight = textFont.getHeight();

		int emptyLineCount = (listBottom / lineHeight);
		// Spreads the leftover pixels over the rows. For example, listBottom 94 with a 16-pixel
		// font gives 5 rows and 14 spare pixels, so each row becomes 16 + 14/5 = 18 pixels.
		lineHeight += (listBottom - (emptyLineCount) * lineHeight) / emptyLineCount;

		graphics.setClip(0, 0, viewWidth, listBottom);

		if(lines != null) 
		{
			final int visibleLineCount = listBottom / lineHeight;
			// Keeps the last page full. When all lines fit, this bound is negative and the next
			// check resets the offset to 0.
			if(scrollOffset > lines.length - visibleLineCount)
				scrollOffset = lines.length - visibleLineCount;
			
			if(scrollOffset < 0)
				scrollOffset = 0;
			
			// Centres short text vertically; for example, 5 rows of 18 pixels in 94 pixels start
			// at y=2. Longer text starts at the top.
			int startY = (listBottom - lines.length * lineHeight) / 2;
			if(startY < 0)
				startY = 0;
			
			int imageRow = 0;

			if(image != null) {

				int j = 0;
				// j stops at the first line starting with '^', or at lines.length if there is
				// none. The image is drawn at that row, shifted by the scroll offset.
				while(j < lines.length && !(j < lines.length && lines[j].length() > 0 && lines[j].charAt(0) == '^')) {
					j++;
				}
				
				imageRow = j - scrollOffset;
				graphics.drawImage(image, viewWidth / 2, startY + 2 + lineHeight * imageRow + (lineHeight - textFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			}
			
			// True in even seconds of the clock, so lines marked with '|' show for one second and
			// hide for the next.
			final boolean drawCursor = (System.currentTimeMillis() / 1000 % 2) == 0;

			for(int row = 0; row < visibleLineCount; row++) 
			{
				if((scrollOffset + row) < lines.length)
				{
					if(lines[scrollOffset + row].length() > 1 && lines[scrollOffset + row].charAt(0) == '|')
					{
						final String lastLine = lines[scrollOffset + row].substring(1);					
						if(drawCursor) {
							drawAlignedString(graphics, lastLine, viewWidth / 2, startY + 2 + lineHeight * row + (lineHeight - textFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
						}
					}
					else if(lines[scrollOffset + row].length() == 0 || lines[scrollOffset + row].charAt(0) != '^') //Prevents drawing ^-images
						drawAlignedString(graphics, lines[scrollOffset + row], viewWidth / 2, startY + 2 + lineHeight * row + (lineHeight - textFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
				}
			}

			if(visibleLineCount < lines.length)
			{
				final int arrowImageWidth = 29;
				final int arrowYPos = listBottom + 20;

				// Image 8 holds indicator frames side by side, and two 29-pixel windows either
				// side of the centre pick from it. The left window shows image columns 0-28 while
				// more lines lie below, otherwise columns 58-86. The right window shows columns
				// 29-57 once scrolled down, otherwise columns 87-115.
				graphics.setClip(viewWidth / 2 - arrowImageWidth, 0, arrowImageWidth, commandBarTop);
				if(scrollOffset < lines.length - visibleLineCount)
					graphics.drawImage(Assets.getImage(8), viewWidth / 2 - arrowImageWidth, arrowYPos, Graphics.TOP | Graphics.LEFT);
				else
					graphics.drawImage(Assets.getImage(8), viewWidth / 2 - arrowImageWidth - 58, arrowYPos, Graphics.TOP | Graphics.LEFT);
				
				graphics.setClip(viewWidth / 2, 0, arrowImageWidth, commandBarTop);
				if(scrollOffset > 0)
					graphics.drawImage(Assets.getImage(8), viewWidth / 2 - arrowImageWidth, arrowYPos, Graphics.TOP | Graphics.LEFT);
				else
					graphics.drawImage(Assets.getImage(8), viewWidth / 2 - arrowImageWidth - 58, arrowYPos, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		drawCommands(graphics);
	}

	public void onKey(int keyCode) {
        if(Application.waiting)
            return;
    	handleScrollKey(keyCode);
	}

	public void onEnter() {
	}

	public void onKeyReleased(int i) {
	}

	public final String[] wrapText(final String fullText) {
		String[] brokenLines = null;
		int wordStart, wordEnd;
		for (wordStart = 0; wordStart < fullText.length(); wordStart = wordEnd + 1) {
			wordEnd = fullText.indexOf('\n', wordStart);
			if(wordEnd < 0)
				wordEnd = fullText.length() - 1;

			if (textFont.stringWidth(fullText.substring(wordStart, wordEnd + 1)) > viewWidth)
			{
				int lastWord = wordStart;
				// Steps through the spaces after wordStart until the prefix up to a space
				// overflows or no space remains. The line then ends at the space before that one.
				// If that space is not past wordStart, it falls back to breaking by character,
				// growing the line while one more character still fits.
				for(; textFont.stringWidth(fullText.substring(wordStart, lastWord + 1)) <= viewWidth && (lastWord = fullText.indexOf(' ', lastWord + 1)) >= 0;);
				if(lastWord < 0)
					wordEnd = fullText.lastIndexOf(' ');
				else
					wordEnd = fullText.lastIndexOf(' ', lastWord - 1);

				if(wordEnd <= wordStart) {
					wordEnd = wordStart + 1;
					for(; textFont.stringWidth(fullText.substring(wordStart, wordEnd + 2)) < viewWidth; wordEnd++);
				}			
			}

			if(brokenLines != null) {
				String[] newBrokenLines = new String[brokenLines.length + 1];
				for (int i = 0; i < brokenLines.length; i++)
					newBrokenLines[i] = brokenLines[i];

				brokenLines = newBrokenLines;
			} else
				brokenLines = new String[1];
			
			if (fullText.charAt(wordEnd) == '\n') 
			{
				// A line ending at a newline drops it, along with a '\r' just before it; for
				// example, "ab\r\ncd" gives "ab" and "cd". Lines broken at a space are trimmed
				// instead.
				if (wordEnd == 0 || fullText.charAt(wordEnd - 1) != '\r')
					brokenLines[brokenLines.length - 1] = fullText.substring(wordStart, wordEnd);
				else
					brokenLines[brokenLines.length - 1] = fullText.substring(wordStart, wordEnd - 1);
			} 
			else
				brokenLines[brokenLines.length - 1] = fullText.substring(wordStart, wordEnd + 1).trim();
		}

		// An empty string yields null rather than an empty array, and a trailing newline adds no
		// empty line.
		return brokenLines;
	}

	public void handleScrollKey(int keyCode)
	{
		if(lines == null)
			return;

		int gameAction;
		if((gameAction = gameAction(keyCode)) == Canvas.UP)
		{
			if(scrollOffset != 0)
				scrollOffset--;

			repaintScreen();
		}

		if(gameAction == Canvas.DOWN)
		{
			// Uses listBottom and lineHeight from the last paint, matching the clamp in
			// paintContent. Both keys repaint even when the offset does not change.
			if(scrollOffset < lines.length - listBottom / lineHeight)
				scrollOffset++;

			repaintScreen();
		}
	}

	public final void setText(String s)
	{
		text = s;
		if(text != null)
			lines = wrapText(text);
		else
			lines = null;

		scrollOffset = 0;
	}

	public final void setTextWithImage(String s, Image image1, String s1)
	{
		String s2 = s;
		image = image1;
		if(image1 != null)
		{
			int lineHeight = textFont.getHeight();
			int k = 0;
			// Appends the '^' marker and one newline per font height of image height. For example,
			// a 40-pixel image with a 16-pixel font adds 3 newlines: the marker row plus two empty
			// rows. The marker starts its own row only when s is empty or ends with a newline.
			s2 += "^";
			for(; k < image1.getHeight(); k += lineHeight)
				s2 += "\n";
		}

		setText(s2 + s1);
	}

	public void onHide() {
	}
}
