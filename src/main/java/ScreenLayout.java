/**
 * Fixed 240 by 320 screen size and layout positions derived from it: menuX 120, menuY 40, cursorX
 * 45, bottomY 243, bottomRowY 218, and wrap widths 225, 220 and 230.
 */
interface ScreenLayout
{
	
	public static final int screenWidth = initWidth();
	
	public static final int screenHeight = initHeight();
	
	public static final int menuX = screenWidth / 2;
	
	public static final int menuY = screenHeight / 8;
	
	public static final int cursorX = menuX - 75;
	
	public static final int bottomY = screenHeight - 77;
	
	public static final int dialogueWrapWidth = screenWidth - 15;
	
	public static final int bottomRowY = screenHeight - 80 - 22;
	
	public static final int choiceWrapWidth = screenWidth - 20;
	
	public static final int resultWrapWidth = screenWidth - 10;
	
	
	
	public static int initWidth(){
		
		return 240;
		
	}
	
	public static int initHeight(){
		
		return 320;
		
	}

}
