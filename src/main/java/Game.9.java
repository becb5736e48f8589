import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

final class Game
{
	private static Nodes[] cloudLeft;
	private static Animation[] cloudRight;
	private static Link castOrder;
	private static Link cloudOrder;
	private static int castCount;
	private static int pedOrDwarf;
	private static boolean createEntities;
	
	private static int nMinions = 0;
	private static int lastEntity = 0;
	private static int points = 0;
	private static FrameData[] frameDatas;
	public static Segment[] segments;
	
	private static Point collisionBox = new Point();
	private static Point p = new Point();
	private static Point vd = new Point();
	private static Point tmp = new Point();
	private static Point tmp2 = new Point();
	
	private static int keyButtons;
	private static boolean selectionCommands;
	
	private static char[] leftCmdText;
	private static char[] rightCmdText;
	private static Sprite hand;
	private static int leftCmd;
	private static int rightCmd;
	
	// marks a softkey without a command
	private static final char[] dash;
	private static int commandsHeight;
	
	private static boolean loadingFinished;
	private static boolean scriptFinalized;
	private static int[] nSlotsPerSection;
	private static byte[] keyTranslation;
	private static Sprite transition;
	private static String[] menuOptions;
	
	private static int dialogType;
	private static int progress;
	private static char[] titleText;
	private static char[] subtitleText;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static boolean dialogVisible;
	private static int option;
	// [0] text, [1] line starts, [2] line lengths
	private static char[][] textLines;
	private static int visibleSlots;
	private static int scrollCount;
	private static int scroll;
	private static boolean hasKeyTranslation;
	private static boolean drawBorder;
	private static boolean showBackground;
	private static Sprite image;
	private static char[] chapterTitle;
	private static int chapterTitleLength;
	private static char[] chapterText;
	private static int chapterTextLength;
	private static int nColumns;
	private static int currentRow;
	private static int selectedCell;
	private static int progressLevel;
	private static boolean showLoadingText;
	private static int lineHeight;
	private static Sprite selector;
	private static Sprite selectorShadow;
	private static Sprite[] fonts;
	private static Sprite[] chapters;
	private static Sprite cursor;
	private static Sprite leftArrow;
	private static Sprite rightArrow;
	private static Sprite bottomBar;
	private static Sprite logo;
	private static Sprite[] standFrames;
	private static Sprite[][] actionFrames;
	private static Unit diverseItem;
	private static Triple[] info;
	private static int chapterCurrent;
	private static boolean refreshNeeded;
	private static boolean showOverlay;
	private static char[] loadingText;
	private static String lockedPrefix;
	private static String optionPrefix1;
	private static String optionPrefix2;
	private static String cellHint;
	private static int screenIndex;
	private static int imageX;
	private static int imageY;
	private static int fadeLevel;
	private static int splashX;
	private static int splashY;
	private static Sprite splash;
	private static Sprite screenImage;
	
	private static GameCanvas canvas;
	public static GameMidlet midlet;
	public static Thread[] threads;
	public static int worker;
	private static boolean breakOnError;
	private static boolean paused2;
	public static int height;
	private static int width;
	private static long lastModifiedTime;
	
	private static long key_delay;
	private static Thread loader;
	
	private static String cmdOriginal;
	private static boolean needsPaint;

	public static void paint(Graphics g)
	{
		if(!breakOnError)
		{
			return;
		}
		try
		{
			if(needsPaint)
			{
				setClipToScreen(g);
				clearScreen(g);
				needsPaint = false;
			}
			synchronized(midlet)
			{
				content:
				{
					if(screenIndex >= 100)
					{
						if(screenIndex == 100 && showOverlay)
						{
							drawScene(g);
						}
						else if(screenIndex == 101)
						{
							diverseItem = null;
							drawBackdrop(g);
						}
					}
					else
					{
						switch(screenIndex)
						{
							case 2:
							case 3:
							case 5:
								setClipToScreen(g);
								clearScreen(g);
								if(loadingText != null && showLoadingText)
								{
									setTint(fonts[6], 15906560);
									renderText(g, loadingText, 0, loadingText.length, (width - charsWidth(loadingText, 0, loadingText.length)) / 2, height / 2,
											g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 68);
									break;
								}
								g.setColor(15906560);
								g.drawString("...", width / 2, height / 2, 17);
								break;
							case 9:
							case 10:
							case 11:
								needsPaint = true;
								if(screenImage != null)
								{
									screenImage.draw(g, imageX, imageY);
								}
								break;
							case 12:
								needsPaint = true;
								splash.draw(g, splashX, splashY);
								break;
							case 13:
							{
								needsPaint = true;
								g.setColor(0);
								splash.draw(g, splashX, splashY);
								// horizontal black bars growing with the fade level
								int thickness = (splash.getFrameHeight() * fadeLevel << 2) / 1000 / 10 / 3 + 1;
								for(int bar = 0; bar < 10; bar++)
								{
									int barWidth = splash.getFrameWidth();
									int barY = imageY + splash.getFrameHeight() * bar / 10;
									for(int k = 0; k < thickness; k++)
									{
										g.drawLine(imageX, barY + k, imageX + barWidth, barY + k);
									}
								}
								break;
							}
							case 60:
							case 61:
							case 62:
								if(showOverlay)
								{
									drawScene(g);
								}
								break content;
							default:
								break;
						}
					}
					if(screenIndex != 5)
					{
						if(dialogVisible)
						{
							if(!hasKeyTranslation)
							{
								try
								{
									Thread.sleep(85L);
								}
								catch(InterruptedException ie) {}
							}
							else
							{
								int x = dialogX;
								int y = dialogY;
								int w = dialogWidth;
								int h = dialogHeight;
								if(screenIndex == 57)
								{
									drawBackdrop(g);
								}
								int titleY = y;
								int subtitleY = y;
								int step = lineHeight + 2;
								int clipWidth = w;
								if(subtitleText != null)
								{
									subtitleY -= step;
									clipWidth = Math.max(clipWidth, charsWidth(subtitleText, 0, subtitleText.length));
									h -= step;
								}
								if(titleText != null)
								{
									titleY = subtitleY - step;
									clipWidth = Math.max(clipWidth, charsWidth(titleText, 0, titleText.length));
									h -= step;
								}
								int extra = clipWidth - w;
								g.setClip(x - extra / 2, titleY, w + extra, h + (y - titleY));
								if(dialogType != 4)
								{
									clearScreen(g);
								}
								drawTitles(g, titleY, subtitleY);
								switch(dialogType)
								{
									case 1:
									{
										drawPanel(g);
										int row = option - scroll;
										int offset = stringWidth(menuOptions[option]) / 2 + selector.getFrameWidth();
										int leftX = width / 2 - offset;
										int rowY = y + 2 + (lineHeight >> 1) + row * lineHeight;
										selectorShadow.draw(g, leftX, rowY, 3);
										selector.draw(g, leftX, rowY, 3);
										int rightX = width / 2 + offset + 3;
										selectorShadow.draw(g, rightX, rowY, 3);
										selector.draw(g, rightX, rowY, 3);
										break;
									}
									case 2:
									{
										g.setClip(0, 0, width, height);
										if(leftArrow != null)
										{
											int top = height / 50;
											drawTitles(g, top, top + lineHeight + 2);
											int panelHeight = 3 * lineHeight + cursor.getFrameHeight();
											int panelY = height - bottomBar.getFrameHeight() - panelHeight;
											g.setColor(47, 1, 1);
											g.fillRect(0, panelY, width, panelHeight);
											g.setColor(234, 152, 12);
											g.drawRect(0, panelY, width - 1, panelHeight);
											g.drawLine(0, panelY + panelHeight - 1, width - 1, panelY + panelHeight - 1);
											int gap = (width - 1 - nColumns * chapters[2].getFrameWidth()) / nColumns;
											int cellX = Math.max(gap / 2, 2) + cursor.getFrameWidth() / 2;
											int cellY = panelY + 2 + cursor.getFrameHeight() / 2;
											for(int column = 0; column < nColumns; column++)
											{
												// chapter 3 has no cells of its own
												int firstCell = 0;
												for(int chapter = 0; chapter < chapterCurrent; chapter++)
												{
													if(chapter != 3)
													{
														firstCell += 10;
													}
												}
												int icon = info[firstCell + (currentRow - 1) * nColumns + column].type;
												chapters[icon].draw(g, cellX, cellY, 3);
												if(column == option % nColumns)
												{
													cursor.draw(g, cellX, cellY, 3);
												}
												cellX += chapters[icon].getFrameWidth() + gap;
											}
											int arrowY = height - bottomBar.getFrameHeight() - (leftArrow.getFrameHeight() >> 1);
											if(option > 0)
											{
												leftArrow.draw(g, leftArrow.getFrameWidth(), arrowY, 33);
											}
											if(chapterCurrent == 3 && option < nColumns - 1)
											{
												rightArrow.draw(g, width - rightArrow.getFrameWidth(), arrowY, 33);
											}
											else if(chapterCurrent != 3 && option < lastOption(chapterCurrent))
											{
												rightArrow.draw(g, width - rightArrow.getFrameWidth(), arrowY, 33);
											}
											int textY = height - bottomBar.getFrameHeight() - lineHeight;
											if(info[selectedCell].type == 2)
											{
												renderText(g, cellHint.toCharArray(), 0, cellHint.length(), width / 2, textY,
														g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 65);
											}
											textY -= lineHeight;
											renderText(g, chapterText, 0, chapterTextLength, width / 2, textY,
													g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 65);
											textY -= lineHeight;
											renderText(g, chapterTitle, 0, chapterTitleLength, width / 2, textY,
													g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 65);
										}
										break content;
									}
									case 3:
									case 6:
									case 7:
										break;
									case 4:
										g.setColor(15906560);
										g.drawRect(x, y, w - 1, h - 1);
										g.fillRect(x + 2, y + 2, (w - 4) * progress / 100, h - 4);
										hasKeyTranslation = true;
										break content;
									case 5:
										transition.draw(g, x, y);
										logo.draw(g, width >> 1, 0, 17);
										if(cmdOriginal != null)
										{
											int textWidth = stringWidth(cmdOriginal);
											renderText(g, cmdOriginal.toCharArray(), 0, cmdOriginal.length(), width - textWidth >> 1, height - (lineHeight << 1),
													g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 20);
										}
										break content;
									default:
										break content;
								}
								if(textLines != null)
								{
									if(showBackground)
									{
										drawPanel(g);
									}
									if(drawBorder)
									{
										g.setColor(15906560);
										g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, g.getClipHeight() - 1);
										g.setColor(16777215);
									}
									if(screenIndex == 57 && image != null)
									{
										image.draw(g, width >> 1, g.getClipY() + lineHeight + 2, 17);
										y += image.getFrameHeight();
									}
									drawTitles(g, g.getClipY(), g.getClipY() + lineHeight + 2);
									if(scrollCount > 1)
									{
										int barHeight = scrollBarHeight();
										int thumbHeight = Math.max(10, barHeight / scrollCount);
										int barX = x + w - 2 - 4 + 1;
										int thumbY = y + 2 + (barHeight - thumbHeight) * 100 * scroll / (scrollCount - 1) / 100;
										g.setColor(128, 128, 128);
										g.fillRect(barX, g.getClipY() + lineHeight + 4, 3, barHeight);
										g.setColor(15906560);
										g.fillRect(barX, thumbY, 3, thumbHeight);
									}
									else
									{
										x += 2;
									}
									int lineY = y + 2;
									for(int line = scroll; line < scroll + visibleSlots; line++)
									{
										int anchor = 20;
										int skip = 0;
										int lineX = x + 2;
										char[] text = textLines[0];
										char[] starts = textLines[1];
										char[] lengths = textLines[2];
										// a leading control char selects centred or right-aligned text
										switch(text[starts[line]])
										{
											case '\u000b':
												anchor = 17;
												lineX = x + w / 2 - 2 * (w % 2);
												skip = 1;
												break;
											case '\f':
												anchor = 24;
												lineX += dialogWidth - 4 - 4;
												skip = 1;
												break;
											default:
												break;
										}
										setTint(fonts[6], 15906560);
										String lineText = String.valueOf(text, starts[line] + skip, lengths[line] - skip);
										if(optionPrefix1 != null && optionPrefix2 != null)
										{
											if(lineText.startsWith(optionPrefix1) && !isUnlocked(1))
											{
												setTint(fonts[7], 8421504);
											}
											else if(lineText.startsWith(optionPrefix2) && !isUnlocked(2))
											{
												setTint(fonts[7], 8421504);
											}
										}
										boolean hidden = false;
										if(lockedPrefix != null && lineText.startsWith(lockedPrefix) && progressLevel < 2)
										{
											hidden = true;
										}
										if(!hidden)
										{
											renderText(g, text, starts[line] + skip, lengths[line] - skip, lineX, lineY, x, y, w, h, anchor);
										}
										lineY += lineHeight;
									}
								}
							}
						}
					}
				}
				if(commandsHeight > 0)
				{
					setClipToScreen(g);
					if(screenIndex != 34 && screenIndex != 36 && screenIndex != 35 && screenIndex != 63)
					{
						if((dialogType == 2 || screenIndex == 57) && screenIndex != 101 && screenIndex != 100 && screenIndex != 60 && screenIndex != 61 && screenIndex != 62)
						{
							bottomBar.draw(g, width >> 1, height, 33);
						}
						int iconSize = hand.getFrameWidth() / 2;
						int leftIcon = selectionCommands ? rightCmd : leftCmd;
						if(leftIcon != -1)
						{
							hand.drawRegion(g, iconSize * leftIcon, iconSize, commandsHeight, hand.getFrameWidth(), height - commandsHeight - 1);
						}
						int rightIcon = selectionCommands ? leftCmd : rightCmd;
						if(rightIcon != -1)
						{
							hand.drawRegion(g, iconSize * rightIcon, iconSize, commandsHeight, width - (3 * hand.getFrameWidth() >> 1), height - commandsHeight - 1);
						}
					}
					else
					{
						char[] left = selectionCommands ? rightCmdText : leftCmdText;
						int leftWidth = charsWidth(left, 0, left.length) + 2;
						if(left != dash)
						{
							g.setColor(0);
							g.fillRect(0, height - commandsHeight, leftWidth, commandsHeight);
							g.setColor(16777215);
							drawCommandText(g, left, 0, height - commandsHeight, 20);
						}
						char[] right = selectionCommands ? leftCmdText : rightCmdText;
						int rightWidth = charsWidth(right, 0, right.length) + 2;
						if(right != dash)
						{
							g.setColor(0);
							g.fillRect(width - rightWidth, height - commandsHeight, width, commandsHeight);
							g.setColor(16777215);
							drawCommandText(g, right, width, height - commandsHeight, 24);
						}
					}
				}
			} // synchronized
			breakOnError = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			reportError("Ex in Control.paint() (trace=\"" + (String)null + "\"): " + e.toString(), true);
			loader = null;
		}
		catch(Error e)
		{
			e.printStackTrace();
			reportError("ERROR in Control.paint() (trace=\"" + (String)null + "\"): " + e.toString(), true);
			loader = null;

			try
			{
				Thread.sleep(5000L);
			}
			catch(InterruptedException ie) {}
		}
	}

	protected static void stop()
	{
		if(!paused2)
		{
			loader = null;
			paused2 = true;
			scriptFinalized = true;
			refreshNeeded = true;
			keyButtons = 0;
			needsPaint = true;
			hasKeyTranslation = true;
		}
	}
	
	protected static void start2()
	{
		hasKeyTranslation = true;
		
		if(paused2)
		{
			paused2 = false;
			scriptFinalized = false;
			lastModifiedTime = System.currentTimeMillis();
			key_delay = 1000L;
			loader = new Thread(canvas);
			loader.start();
		}
	}
	
	private static void startWorker(int n)
	{
		worker = n;
		threads[n] = new Thread(midlet);
		threads[n].start();
	}
	
	private static byte[] readBytes(DataInputStream dis, int quantidadeDeBytes) throws IOException
	{	
		byte[] aux = new byte[quantidadeDeBytes];
		dis.readFully(aux);
		return aux;
	}
	
	private static void setState(Actor a, int state)
	{
		final int op = a.x;
		switch(a.x)
		{
			case 0:
				if(1 != state && 0 != state && 2 != state && a.anim != null)
				{
					a.anim.running = false;
					a.anim = null;
				}
				break;
			case 1:
			case 2:
				if(1 != state && 0 != state && a.anim != null)
				{
					a.anim.running = false;
					a.anim = null;
				}
				break;
			case 7:
			case 8:
				if(-1 != a.speedY && 8 != state && 9 != state && 7 != state && a.anim != null)
				{
					a.anim.running = false;
					a.anim = null;
				}
				break;
			case 11:
				stopAction(a);
				break;
			case 12:
				stopAction(a);
				break;
			default:
				break;
		}
		a.x = state;
		applyState(a, 7, a.speedY);
		
		switch(a.x)
		{
			case 0:
				if(a.anim == null)
				{
					int idx = claimFreeSlot();
					if(idx != -1)
					{
						a.anim = cloudRight[idx];
						a.anim.start(standFrames, 200, true);
					}
					return;
				}
				if(1 != op && 0 != op && 2 != op)
				{
					a.anim.start(standFrames, 200, true);
				}
				return;
			case 1:
			case 2:
				if(a.anim == null)
				{
					int idx = claimFreeSlot();
					if(idx != -1)
					{
						a.anim = cloudRight[idx];
						a.anim.start(standFrames, 200, true);
					}
					return;
				}
				if(1 != op && 0 != op)
				{
					a.anim.start(standFrames, 200, true);
				}
				return;
			case 11:
			{
				int idx;
				if(a.anim == null && (idx = claimFreeSlot()) != -1)
				{
					a.anim = cloudRight[idx];
				}
				if(a.anim != null)
				{
					a.anim.start(actionFrames[a.id], 250, false);
				}
				a.frame = 250 * actionFrames[a.id].length - 125;
				break;
			}
			default:
				break;
		}
	}
	
	private static boolean isReady(Actor a)
	{
		return a.narration >= -1;
	}
	
	private static boolean isAnimating(Actor a)
	{
		return 11 == a.x || 12 == a.x;
	}
	
	// walks the ring of links; each step returns the next link to visit
	private static void clearChain(Link first, Event e) 
	{
		Link l = first.next;

		while(l != null && l != first)
		{
			l = stepEntity(l.owner, e);
		}
	}
}
