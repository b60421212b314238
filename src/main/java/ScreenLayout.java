interface ScreenLayout
{
	
	public static final int screenWidth = initWidth();
	
	public static final int screenHeight = initHeight();
	
	public static final int midX = screenWidth / 2;
	
	public static final int quarterY = screenHeight / 8;
	
	public static final int narrowButtonX = midX - 75;
	
	public static final int buttonY = screenHeight - 77;
	
	public static final int buttonX2 = screenWidth - 15;
	
	public static final int textY = screenHeight - 80 - 22;
	
	public static final int scrollX = screenWidth - 20;
	
	public static final int scrollX2 = screenWidth - 10;
	
	
	
	public static int initWidth(){
		
		return 240;
		
	}
	
	public static int initHeight(){
		
		return 320;
		
	}

}
