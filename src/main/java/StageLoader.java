public final class StageLoader {

	public int stageCount;

	public int[][] footer;

	public int [] bounds;

	public int [][] header;

	public boolean isBlocked = false;

	public int footerCount;

	public boolean isFalling = false;

	public int extraCount = 0;
	public int width = 0;
	public int height = 0;
	
	public void load(String levelDefinition, int [] bounds) throws Exception  {

		GameLevel.readToken(false);

		this.bounds = bounds;
		this.width = GameLevel.readInt(false);
		this.height = GameLevel.readInt(false);

		int centerBlockCount;

		header = new int[3][4];

		for(int j = 0; j < 4; j++) 
			header[0][j] = GameLevel.readInt(false);

		for(centerBlockCount = 1; centerBlockCount < 4; centerBlockCount++)
		{
			String s;
			try {
				s = GameLevel.readToken(false);
			} catch (final Exception e) {
				if(e.getMessage() != null && e.getMessage().compareTo("Empty") == 0)
				{
					stageCount = centerBlockCount;
					footerCount = 0;
					return;
				}

				throw e;
			}

			if(s.compareTo("st") == 0)
			{
				stageCount = centerBlockCount;
				break;
			}
			
			if(s.compareTo("block") == 0)
			{
				isBlocked = true;
				stageCount = centerBlockCount;
				footerCount = 0;
				return;
			}
			
			if(s.compareTo("fall") == 0)
			{
				isFalling = true;
				stageCount = centerBlockCount;
				footerCount = 0;
				return;
			}

			header[centerBlockCount][0] = Integer.valueOf(s).intValue();
			for(int l1 = 1; l1 < 4; l1++)
				header[centerBlockCount][l1] = GameLevel.readInt(false);

			header[centerBlockCount][1] = bounds[3] - header[centerBlockCount][1] - header[centerBlockCount][3];
		}

		extraCount = GameLevel.readInt(false);

		footer = new int[3][4];
		
		int i;

		for(i = 0; i < 3; i++) 
		{	
			try {
				for(int j = 0; j < 4; j++) 
					footer[i][j] = GameLevel.readInt(false);
				
				footer[i][1] = bounds[3] - footer[i][1] - footer[i][3];
			} catch (final Exception e) {
				if(e.getMessage() != null && e.getMessage().compareTo("Empty") == 0)
				{
					footerCount = i;
					return;
				}
				throw e;
			}
		}
		footerCount = i;
	}
}
