package net.torvivex.pomodroido.game;

import java.util.HashMap;

/**
 * 
 * Display and manipulate level.
 * 
 *
 */
public class PomodoroLevel {

	/**
	 * f(x) = x^(1/FACTOR)
	 */
	private static final float FACTOR = 3;
	/**
	 * Bonus to reach the first levels more easily
	 */
	private static final int BONUS = -2;
	/**
	 * HashMap containing the level names, keyed by level
	 */
	private HashMap<Integer, String> levelNames = new HashMap<Integer, String>();
	/**
	 * The related level
	 */
	private int level;
	
	/**
	 * 
	 * Private Empty constructor, to be able to fill the HashMap
	 * 
	 */
	private PomodoroLevel(){
		levelNames.put(1, "Apprentice");
		levelNames.put(2, "Beginner");
		levelNames.put(3, "Amateur");
		levelNames.put(4, "Trainee");
		levelNames.put(5, "Journeyman");
		levelNames.put(6, "Expert");
		levelNames.put(7, "Commander");
		levelNames.put(8, "Master");
		levelNames.put(9, "Grand-Master");
		levelNames.put(10, "Artisan");
		levelNames.put(11, "Legend");
	}
	
	/**
	 * 
	 * Real constructor
	 * 
	 * @param level
	 */
	public PomodoroLevel(int level){
		this();
		this.level = level;
	}
	
	/**
	 * 
	 * Calculate the level thanks to the formula: 
	 * <ul>
	 * <li>f(x) = (x - BONUS)^(1/FACTOR),</li>
	 * <li>the level is at least 1</li>
	 * </ul>
	 * 
	 * @param pomodoro
	 */
	public static PomodoroLevel calculate(int pomodoro){
		// Level is the truncated cube root of (pomodoro + 2). For example, 6 pomodoros gives the
		// cube root of 8, which is level 2.
		int level = (int) Math.pow((pomodoro - BONUS), 1.0f/FACTOR);
		// Counts below -2 make pow return NaN, and the int cast turns that into 0, so the clamp
		// gives level 1.
		if (level < 1) {
			level = 1;
		}
		return new PomodoroLevel(level);
	}
	
	/**
	 * 
	 * Calculate the point when level start
	 * 
	 */
	public int getLevelStartPoint(){
		// Start is level^3 - 2, floored at 0. Level 1 starts at 0 and level 3 starts at 25.
		int point = (int) Math.pow((level), FACTOR);
		if (point > BONUS){
			point += BONUS;
		}
		if (point < 0) {
			point = 0;
		}
		return point;
	}
	
	/**
	 * This matches the next level's start point. Level 2 ends at 3^3 - 2 = 25.
	 */
	public int getLevelEndPoint(){
		return (int) Math.pow((level + 1), FACTOR) + BONUS;
	}
	
	
	
	/**
	 * 
	 * @return Level
	 */
	public int getLevel(){
		return this.level;
	}
	
	/**
	 * Only levels 1 to 11 have names. Any other level returns null.
	 */
	public String getLevelName(){
		if (levelNames.containsKey(level))
			return levelNames.get(level);
		else
			return null;
	}
	
	/**
	 * 
	 * Return an HTML String to display
	 * 
	 */
	@Override
	public String toString(){
		String desc = null;
		String levelName = getLevelName();
		if (levelName != null){
			// The colour is ARGB, so the level number is drawn slightly translucent.
			desc = levelName + " <font color=#aaffffff>(" + level + ")</font>";
		} else {
			desc = String.valueOf(level);
		}
		return "Level: <b>" + desc + "</b>";
	}
}
