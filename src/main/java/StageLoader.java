/**
 * Parses one stage entry from GameLevel's token stream into a size, a list of body boxes, a damage
 * value and up to three attack boxes of four ints each. Body boxes after the first, and all attack
 * boxes, have their second value flipped against bounds[3]. An exception whose message is "Empty"
 * ends the entry early instead of failing.
 */
public final class StageLoader {

	public int bodyBoxCount;

	public int[][] attackBoxes;

	public int [] bounds;

	public int [][] bodyBoxes;

	public boolean isBlocked = false;

	public int attackBoxCount;

	public boolean isFalling = false;

	public int damage = 0;
	public int width = 0;
	public int height = 0;
	
	public void load(String spriteName, int [] bounds) throws Exception  {

		GameLevel.readToken(false);

		this.bounds = bounds;
		this.width = GameLevel.readInt(false);
		this.height = GameLevel.readInt(false);

		int centerBlockCount;

		bodyBoxes = new int[3][4];

		for(int j = 0; j < 4; j++) 
			bodyBoxes[0][j] = GameLevel.readInt(false);

		for(centerBlockCount = 1; centerBlockCount < 4; centerBlockCount++)
		{
			String s;
			try {
				s = GameLevel.readToken(false);
			} catch (final Exception e) {
				if(e.getMessage() != null && e.getMessage().compareTo("Empty") == 0)
				{
					bodyBoxCount = centerBlockCount;
					attackBoxCount = 0;
					return;
				}

				throw e;
			}

			// Each token after the first body box is checked. "st" ends the body boxes and moves
			// on to damage and attack boxes, while "block" or "fall" set their flag and finish
			// with no attack boxes.
			if(s.compareTo("st") == 0)
			{
				bodyBoxCount = centerBlockCount;
				break;
			}
			
			if(s.compareTo("block") == 0)
			{
				isBlocked = true;
				bodyBoxCount = centerBlockCount;
				attackBoxCount = 0;
				return;
			}
			
			if(s.compareTo("fall") == 0)
			{
				isFalling = true;
				bodyBoxCount = centerBlockCount;
				attackBoxCount = 0;
				return;
			}

			bodyBoxes[centerBlockCount][0] = Integer.valueOf(s).intValue();
			for(int l1 = 1; l1 < 4; l1++)
				bodyBoxes[centerBlockCount][l1] = GameLevel.readInt(false);

			// For example, bounds[3]=64, y=10 and height 20 give 64-10-20=34.
			bodyBoxes[centerBlockCount][1] = bounds[3] - bodyBoxes[centerBlockCount][1] - bodyBoxes[centerBlockCount][3];
		}

		damage = GameLevel.readInt(false);

		attackBoxes = new int[3][4];
		
		int i;

		for(i = 0; i < 3; i++) 
		{	
			try {
				for(int j = 0; j < 4; j++) 
					attackBoxes[i][j] = GameLevel.readInt(false);
				
				attackBoxes[i][1] = bounds[3] - attackBoxes[i][1] - attackBoxes[i][3];
			} catch (final Exception e) {
				if(e.getMessage() != null && e.getMessage().compareTo("Empty") == 0)
				{
					attackBoxCount = i;
					return;
				}
				throw e;
			}
		}
		attackBoxCount = i;
	}
}
