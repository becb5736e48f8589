import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class Game
{
  private static Nodes[] tiles;
  private static LinkedNode[] frameSets;
  private static LinkedNode panel;
  private static Animation[] layers;
  private static Link[] actorLists;
  private static Link ringHead;
  private static Link currentFont;
  private static Link ballHead;
  private static int[] hitCounts;
  private static int[] missCounts;
  private static int auxValue;
  private static int auxIndex;
  private static int bytesIndex;
  private static int budget;
  private static int holdCount;
  private static int gateCount;
  private static int cursorRow;
  private static int auxCount;
  private static boolean active;
  private static boolean dirty2;
  private static int markerCount = 0;
  private static int frameDataCount = 0;
  private static int offsetCount = 0;
  private static int saveSlotCount = 0;
  private static int coordCount = 0;
  private static int levelDataCount = 0;
  private static int patternCount = 0;
  private static int boxCount = 0;
  private static int gravityDefCount = 0;
  private static int layoutCount = 0;
  private static int paletteCount = 0;
  private static int extraCount = 0;
  private static Marker[] menuItems;
  private static FrameData[] items;
  private static Offset[] animations;
  private static SaveSlot[] animFrames;
  private static Coord3[] gateEntries;
  private static LevelData[] paletteDefs;
  public static Pattern[] cars;
  private static Box[] obstacles;
  private static GravityDef[] gravityDefs;
  private static Layout[] actorPool;
  private static Palette[] effectPool;
  public static Segment[] bgSprites;
  private static int baseIndex;
  private static int loadedLevelId = -1;
  private static Point cameraPos = new Point();
  private static Point aimPoint = new Point();
  private static Point tempPoint = new Point();
  private static Point spanPoint = new Point();
  private static boolean commandFlag;
  private static Command rightCommand;
  private static char[] charBuf;
  private static int menuIndex;
  private static int menuOffset;
  private static int scrollOffset;
  private static int pageIndex;
  private static int rowIndex;
  private static int columnIndex;
  private static int gridSel;
  public static int frameScale;
  private static int reducedScale;
  private static int minScale;
  private static int frameWidth;
  private static int backdropWidth;
  private static int menuTop;
  private static int trackLength;
  private static Image backBuffer;
  private static Sprite overlay;
  private static Sprite[] icons;
  private static Sprite iconA;
  private static Sprite iconB;
  private static Sprite logoSprite;
  private static Sprite pieceSpriteA;
  private static Sprite pieceSpriteB;
  private static Sprite pieceSpriteC;
  private static Sprite pieceSpriteD;
  private static int pieceWidthA;
  private static int pieceWidthB;
  private static int pieceWidthC;
  private static int pieceWidthD;
  public static Sprite titleSprite;
  public static Sprite backgroundSprite;
  public static Sprite markerSprite;
  public static Sprite cameraPath;
  public static Sprite frameSprite;
  public static Sprite flagSprite;
  public static int hudWidth;
  public static int hudHeight;
  public static Sprite menuSprite;
  private static Sprite bulbSprite;
  private static Sprite dotSprite;
  private static Sprite markSprite;
  private static Sprite[] trackSprites;
  private static Sprite knobSprite;
  private static Sprite rimSprite;
  private static Sprite hubSprite;
  private static Sprite[] buttons;
  private static Sprite[] frameImages;
  private static Sprite[] backdropImages;
  private static Sprite[][] animFrames2;
  private static Sprite[] pathTable;
  private static Sprite[] bannerSprites;
  private static Sprite[] iconSprites;
  private static Sprite[] decalSprites;
  private static int elapsedTime;
  private static int bonusTime;
  private static int timeLimit;
  private static int totalTime;
  private static int timerEnd;
  private static boolean flagOne;
  private static boolean flagTwo;
  private static boolean flagThree;
  private static boolean tutorial4Shown;
  private static boolean demoOver;
  private static boolean tutorial3Shown;
  private static boolean tutorial2Shown;
  private static boolean tutorial6Shown;
  private static boolean firstHint;
  private static boolean tutorial1Shown;
  private static boolean tutorial7Shown;
  private static boolean tutorial8Shown;
  private static boolean secondHint;
  private static boolean tutorial5Shown;
  private static boolean tutorial9Shown;
  private static boolean tutorial10Shown;
  private static boolean tutorial11Shown;
  private static boolean tutorial12Shown;
  private static Triple[] cellTable;
  private static int levelId;
  private static int altMode;
  private static int animTimer;
  private static int animFrame;
  private static boolean hasHelp;
  private static int menuMode;
  private static int defaultTimer;
  private static String hintText;
  private static String currentKey;
  private static String resumeTarget;
  private static char[] message;
  private static Point scratchVec2;
  public static int screenHeight;
  private static int screenWidth;
  private static int[][] actionTable;
  private static ScreenState[] enemies;
  private static int cursorY;
  private static int progressCount;
  private static int cursorIndex;
  private static int targetX;
  private static int targetY;
  private static int bonusPoints;
  private static int phaseBase;
  private static Stub[] planets;
  private static int contactMode;

  private static void loadSaveState()
  {
    if(cellTable == null)
    {
      cellTable = new Triple[3 * 10];
      for(int i = 0; i < cellTable.length; i++)
        cellTable[i] = new Triple();

      if(saveSlotExists(1))
      {
        if (saveSlotExists(1))
        {
          try
          {
            byte[] bytes = readSaveSlot(1, 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);

            // The field order here must match saveGameData exactly: 18 booleans, then first,
            // second and third for each of the 30 entries. Trailing padding in the record is never
            // read.
            flagOne = dis.readBoolean();
            flagTwo = dis.readBoolean();
            flagThree = dis.readBoolean();
            tutorial4Shown = dis.readBoolean();
            demoOver = dis.readBoolean();
            tutorial3Shown = dis.readBoolean();
            tutorial2Shown = dis.readBoolean();
            tutorial6Shown = dis.readBoolean();
            firstHint = dis.readBoolean();
            tutorial1Shown = dis.readBoolean();
            tutorial7Shown = dis.readBoolean();
            tutorial8Shown = dis.readBoolean();
            secondHint = dis.readBoolean();
            tutorial5Shown = dis.readBoolean();
            tutorial9Shown = dis.readBoolean();
            tutorial10Shown = dis.readBoolean();
            tutorial11Shown = dis.readBoolean();
            tutorial12Shown = dis.readBoolean();

            for(int i = 0; i < cellTable.length; i++)
            {
              cellTable[i].first = dis.readInt();
              cellTable[i].second = dis.readInt();
              cellTable[i].third = dis.readInt();
            }
          }
          catch(IOException ioex)
          {
            System.out.println(ioex);
            // A save that cannot be parsed is deleted before throwing, so the next start finds no
            // slot and resets to defaults.
            deleteSaveSlot(1);
            throw new RuntimeException("SaveGameMgr:  Could not load game");
          }
        }
      }
      else
        resetSaveState();
    }
  }

  private static void resetSaveState()
  {
    for(int i = 0; i < cellTable.length; i++)
    {
      cellTable[i].first = 0;
      cellTable[i].second = 0;
      cellTable[i].third = 0;
    }

    // After the reset only entry 0 is set, so hasSaveSlot(0) is true and countFilledSlots(0)
    // returns 0.
    cellTable[0].first = 1;
    flagOne = false;
    flagTwo = false;
    flagThree = false;
    tutorial4Shown = false;
    demoOver = false;
    tutorial3Shown = false;
    tutorial2Shown = false;
    tutorial6Shown = false;
    firstHint = false;
    tutorial1Shown = false;
    tutorial7Shown = false;
    tutorial8Shown = false;
    secondHint = false;
    tutorial5Shown = false;
    tutorial9Shown = false;
    tutorial10Shown = false;
    tutorial11Shown = false;
    tutorial12Shown = false;
  }

  private static int countFilledSlots(int gridSel)
  {
    int i1 = gridSel * 10;
    int i2 = (gridSel == 3) ? i1 : i1 + 10;
    int last = i1;

    // This returns the offset of the last set entry before the first zero in group gridSel, which
    // is one less than the number of set entries. For example, entries 1,1,1,0 give 2, a zero
    // first entry gives -1, and ten set entries give 9. For gridSel 3 the range is empty, so the
    // result is 0 and nothing past the 30-entry table is read.
    for(int i = i1; i <= i2 - 1; i++)
    {
      last = i;
      if(cellTable[i].first == 0)
      {
        last--;
        break;
      }
    }

    return last - (gridSel * 10);
  }

  private static boolean hasSaveSlot(int gridSel)
  {
    // cellTable holds 30 entries in groups of 10, so gridSel must select one of groups 0 to 2
    // here.
    if(cellTable[gridSel * 10].first == 0)
      return false;
    return true;
  }

  private static boolean saveGameData()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try
    {
      dos.writeBoolean(flagOne);
      dos.writeBoolean(flagTwo);
      dos.writeBoolean(flagThree);
      dos.writeBoolean(tutorial4Shown);
      dos.writeBoolean(demoOver);
      dos.writeBoolean(tutorial3Shown);
      dos.writeBoolean(tutorial2Shown);
      dos.writeBoolean(tutorial6Shown);
      dos.writeBoolean(firstHint);
      dos.writeBoolean(tutorial1Shown);
      dos.writeBoolean(tutorial7Shown);
      dos.writeBoolean(tutorial8Shown);
      dos.writeBoolean(secondHint);
      dos.writeBoolean(tutorial5Shown);
      dos.writeBoolean(tutorial9Shown);
      dos.writeBoolean(tutorial10Shown);
      dos.writeBoolean(tutorial11Shown);
      dos.writeBoolean(tutorial12Shown);

      for(int i = 0; i < cellTable.length; i++)
      {
        dos.writeInt(cellTable[i].first);
        dos.writeInt(cellTable[i].second);
        dos.writeInt(cellTable[i].third);
      }

      // pad with zeros up to the next 512-byte boundary
      int diff = 512 - baos.size() % 512;

      while(diff-- > 0)
        baos.write(0);

      baos.close();
    }
    catch(IOException ioex)
    {
      System.out.println(ioex);
      throw new RuntimeException("SaveGameMgr:  Could not save game");
    }

    return saveRecord(1, 1, baos.toByteArray());
  }

  private static void drawLoadingScreen(Graphics g)
  {
    // The frame steps once each time animTimer passes 500 and cycles 0, 1, 2, 3, 0.
    if(animTimer > 500)
    {
      animTimer = 0;
      animFrame = ++animFrame % 4;
    }

    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    
    tintSprite(icons[6], 0xf2b700);
    // The end argument grows from message.length - 3 to message.length as animFrame steps, while
    // the x position is computed from the full message width, so the text stays in place as the
    // last three characters appear.
    drawText(g, message, 0, (message.length - 3) + animFrame, (screenWidth - textWidth(message, 0, message.length)) / 2, screenHeight / 2, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 68);
  }
  
  private static void setMenuSelection(int index, int val)
  {
      defaultTimer = val;
      
      // defaultTimer is always updated. Worker 4 is restarted only when the mode changes, except
      // mode 13, which reloads every time.
      if ((index != menuMode) || (index == 13))
      { 
          menuMode = index;
          hasHelp = true;
          startWorker(4);
      }
  }
  
  public static void loadStateAssets()
  {
      // All references are dropped and System.gc() is called before anything new is read, so old
      // and new images are never held at the same time.
      logoSprite = null;
      icons[7] = null;
      menuTop = screenHeight >> 1;
      iconA = null;
      iconB = null;
      pieceSpriteC = null;
      pieceSpriteD = null;
      pieceSpriteA = null;
      pieceSpriteB = null;
      titleSprite = null;
      backgroundSprite = null;
      markerSprite = null;
      cameraPath = null;
      frameSprite = null;
      flagSprite = null;
      menuSprite = null;
      bulbSprite = null;
      dotSprite = null;
      markSprite = null;
      knobSprite = null;
      rimSprite = null;
      hubSprite = null;
      trackSprites[6] = null;
      for(int i = 0; i < 6; i++)
      {
          trackSprites[i] = null;
          frameImages[i] = null;
          backdropImages[i] = null;
          icons[i] = null;
          for(int j = 0; j < 4; j++)
          {
              animFrames2[i][j] = null;
          }
      }
      for(int i = 0; i < 7; i++)
      {
        pathTable[i] = null;
      }
      for(int i = 0; i < 3; i++)
      {
        buttons[i] = null;
        iconSprites[i] = null;
        decalSprites[i] = null;
      }
      bannerSprites[0] = null;
      System.gc();
      switch(menuMode)
      {
          case 11:
              logoSprite = new Sprite(readCompositeResource(570557065));
              trackLength = logoSprite.getFrameHeight();
              Thread.yield();
              icons[7] = new Sprite(mergeBytes(readResource(570556964), readResource(604111399)));
              Thread.yield();
              // Shift binds looser than minus, so this is trackLength plus half the space left
              // below the logo. For example, a height of 320 and a logo of 100 give 100 + 110 =
              // 210.
              menuTop = trackLength + (screenHeight - trackLength >> 1);
              break;

          case 12:
              iconA = new Sprite(readCompositeResource(570557055));
              iconB = new Sprite(readCompositeResource(570557059));
              new Sprite(readCompositeResource(570556856));
              new Sprite(readCompositeResource(570556857));
              Thread.yield();
              break;

          case 13:
              titleSprite = new Sprite(readCompositeResource(570557040));
              backgroundSprite = new Sprite(readCompositeResource(570557039));
              markerSprite = new Sprite(readCompositeResource(570557041));
              cameraPath = new Sprite(readCompositeResource(570556982));
              frameSprite = new Sprite(readCompositeResource(570556984));
              flagSprite = new Sprite(readCompositeResource(570556981));
              hudWidth = backgroundSprite.getFrameWidth();
              hudHeight = frameSprite.getFrameHeight();
              Thread.yield();
              pieceSpriteA = new Sprite(readCompositeResource(570556983));
              pieceSpriteB = new Sprite(readCompositeResource(570556940));
              pieceSpriteC = new Sprite(readCompositeResource(570557025));
              pieceSpriteD = new Sprite(readCompositeResource(570556992));
              pieceWidthA = pieceSpriteA.getFrameWidth();
              pieceWidthB = pieceSpriteB.getFrameWidth();
              pieceWidthC = pieceSpriteC.getFrameWidth();
              pieceWidthD = pieceSpriteD.getFrameWidth();
              menuSprite = new Sprite(readCompositeResource(570557020));
              bulbSprite = new Sprite(readResource(570556978), 105);
              markSprite = new Sprite(readResource(570557035), 105);
              dotSprite = new Sprite(readResource(570556941), 255);
              Thread.yield();
              
              knobSprite = new Sprite(readCompositeResource(570556916));
              rimSprite = new Sprite(readCompositeResource(570557042));
              hubSprite = new Sprite(readCompositeResource(570556948));
              Thread.yield();
              
              trackSprites[6] = new Sprite(readCompositeResource(570557047));
              for(int i = 0; i < 6; i++)
                  trackSprites[i] = new Sprite(mergeBytes(readResource(570557047), readResource(i + 604111276)));
              Thread.yield();
              for(int i = 0; i < 6; i++)
              {
                // All six entries share the icons[6] object rather than copies. icons[6] is not
                // cleared above and must already be loaded, and drawLoadingScreen tints that same
                // sprite.
                icons[i] = icons[6];
              }
              Thread.yield();
              for(int i = 0; i < 6; i++)
                  for(int j = 0; j < 4; j++)
                      animFrames2[i][j] = new Sprite(mergeBytes(readResource(j + 570556867), readResource(i + 604111276)));
              Thread.yield();
              for(int i = 0; i < 6; i++)
              {
                backdropImages[i] = new Sprite(mergeBytes(readResource(570557003), readResource(i + 604111276)));
                if(i == 2)
                {
                  // Entry 2 reuses the existing overlay sprite instead of decoding a new one.
                  frameImages[i] = overlay;
                } else
                {
                  frameImages[i] = new Sprite(mergeBytes(readResource(570557062), readResource(i + 604111276)));
                }
              }
              Thread.yield();
              for(int i = 0; i < 7; i++)
              {
                pathTable[i] = new Sprite(readCompositeResource(i + 570556889));
              }
              for(int i = 0; i < 3; i++)
              {
                  buttons[i] = new Sprite(readCompositeResource(i + 570556861));
              }
              Thread.yield();
              Thread.yield();
              for(int i = 0; i < 3; i++)
              {
                iconSprites[i] = new Sprite(readCompositeResource(i + 570556897));
                decalSprites[i] = new Sprite(readCompositeResource(i + 570556900));
              }
              Thread.yield();
              bannerSprites[0] = new Sprite(readCompositeResource(570556896));
              // The frame width is shifted into a form with 10 fractional bits, where 1024 stands
              // for 1.0. For example, a width of 40 becomes 40960 before divFixed.
              frameScale = divFixed(frameImages[0].getFrameWidth() << 10, 2048);
              // reducedScale is three fifths of the same quotient as frameScale, and minScale
              // starts equal to it.
              minScale = reducedScale = (reducedScale = divFixed(frameImages[0].getFrameWidth() << 10, 2048)) * 3 / 5;
              frameWidth = frameImages[0].getFrameWidth();
              backdropWidth = backdropImages[0].getFrameWidth();
              // currentFont is assigned inside this block, so the tables, pools and linked lists
              // below are built only on the first load of mode 13 and are kept across later loads.
              if (currentFont == null)
              {
                actionTable = new int[4][6];
                
                actionTable[0][0] = -1;
                actionTable[0][1] = 7168;
                actionTable[0][2] = 2750 << 10;
                actionTable[0][3] = 90 << 10;
                actionTable[0][4] = 2000 << 10;
                actionTable[0][5] = 250 << 10;
            
                actionTable[1][0] = 3500;
                actionTable[1][1] = 0;
                actionTable[1][2] = 0;
                actionTable[1][3] = 90 << 10;
                actionTable[1][4] = 2000 << 10;
                actionTable[1][5] = 250 << 10;
              
                actionTable[2][0] = 3750;
                actionTable[2][1] = -14336;
                actionTable[2][2] = -2750 << 10;
                actionTable[2][3] = 90 << 10;
                actionTable[2][4] = 2000 << 10;
                actionTable[2][5] = 250 << 10;
              
                actionTable[3][0] = -1;
                actionTable[3][1] = 800 << 10;
                actionTable[3][2] = 5500 << 10;
                actionTable[3][3] = 90 << 10;
                actionTable[3][4] = 2000 << 10;
                actionTable[3][5] = 250 << 10;
                
                planets = new Stub[16];
                for(int i = 0; i < planets.length; i++)
                  planets[i] = new Stub();

                bytesIndex = 0;
                dirty2 = false;
                active = false;
                holdCount = 0;
                budget = 0;
                gateCount = 0;
                cursorRow = 0;
                ringHead = new Link();
                currentFont = new Link();
                ballHead = new Link();
                panel = new LinkedNode();
                tiles = new Nodes[0];
                frameSets = new LinkedNode[0];
                layers = new Animation[16];
                actorLists = new Link[70];
                hitCounts = new int[6];
                missCounts = new int[6];
                enemies = new ScreenState[0];

                for(int i = 0; i < enemies.length; i++)
                  enemies[i] = new ScreenState();

                for(int i = 0; i < tiles.length; i++)
                  tiles[i] = new Nodes();

                for(int i = 0; i < layers.length; i++)
                  layers[i] = new Animation();

                // Each Actor and its Link point at each other, and bombs holds the pool index, so
                // either object can reach the other and its position in actorLists.
                for(int i = 0; i < actorLists.length; i++)
                {
                  Actor ti = new Actor();
                  Link tn = new Link();
                  tn.owner = ti;
                  ti.link = tn;
                  ti.bombs = i;
                  actorLists[i] = tn;
                }

                for(int i = 0; i < frameSets.length; i++)
                {
                  Holder bi = new Holder();
                  LinkedNode pn = new LinkedNode();
                  LinkedNode bn = pn;
                  bn.data = bi;
                  frameSets[i] = pn;
                }
              }
              Thread.yield();
              if(loadedLevelId != levelId)
              {
                // loadedLevelId is updated before parsing, so a parse that fails part way leaves
                // the arrays partly filled and is not retried while levelId stays the same.
                loadedLevelId = levelId;
                ByteArrayInputStream bi = null;
                DataInputStream dis = null;
                baseIndex = 0;
                
                try
                {
                  byte[] bytes = readResource(loadedLevelId);
                  bi = new ByteArrayInputStream(bytes);
                  dis = new DataInputStream(bi);

                  dis.readInt();
                  dis.readInt();

                  menuItems = new Marker[dis.readInt()];
                  items = new FrameData[dis.readInt()];
                  animations = new Offset[dis.readInt()];
                  animFrames = new SaveSlot[dis.readInt()];
                  gateEntries = new Coord3[dis.readInt()];
                  paletteDefs = new LevelData[dis.readInt()];
                  cars = new Pattern[dis.readInt()];
                  obstacles = new Box[dis.readInt()];
                  gravityDefs = new GravityDef[dis.readInt()];
                  actorPool = new Layout[dis.readInt()];
                  effectPool = new Palette[dis.readInt()];
                  bgSprites = new Segment[40];

                  // Non-short-circuit | evaluates every comparison on each pass. The loop stops
                  // only when every counter has reached its array length, so each readStructure
                  // call must advance at least one counter. Running out of data ends the loop
                  // through the IOException handler instead.
                  while((markerCount < menuItems.length) | (frameDataCount < items.length) | (offsetCount < animations.length) | (saveSlotCount < animFrames.length) | (coordCount < gateEntries.length) | (levelDataCount < paletteDefs.length) | (patternCount < cars.length) | (boxCount < obstacles.length) | (gravityDefCount < gravityDefs.length) | (layoutCount < actorPool.length) | (paletteCount < effectPool.length))
                    readStructure(dis);
                }
                catch(IOException ioex)
                {
                  System.out.println(ioex);
                }
                finally
                {
                  // Both streams are closed whether parsing succeeded or not.
                  closeQuietly((InputStream)dis);
                  closeQuietly(bi);
                }
              }
              Thread.yield();
              resetTracks();
              elapsedTime = 0;
              bonusTime = 0;
              timeLimit = 1000;
              totalTime = 0;
              timerEnd = 2001;
              resetUnits();
              flushQueues();
              Thread.yield();
              checkParticleList();
              setPhase(-1);
              applyScene(0);
              resetPending();
              resetCounters();
              Thread.yield();
              backBuffer = null;

              int baseId = animations[items[gridSel].x].dx;
              // Only level 587333888 offsets baseId into a separate id range. For example, baseId
              // 3 becomes 587333891 for the structure and 587333923 for the stage. Other levels
              // use baseId for both.
              int structureId = levelId == 587333888 ? baseId + 587333889 - 1 : baseId;
              int stageId = levelId == 587333888 ? baseId + 587333921 - 1 : baseId;

              // dy is stored 1-based. altMode % 3 selects 0 to 2 when altMode is not negative.
              loadFrames(animations[items[gridSel].x].dy - 1, altMode % 3);
              setStage(stageId);
              Thread.yield();
              loadStructures(structureId);
              bonusPoints = 5120;
              // Division runs before the shift, so this is the screen centre in fixed point. For
              // example, a width of 240 gives 120 << 10 = 122880.
              targetX = screenWidth / 2 << 10;
              targetY = screenHeight / 2 << 10;
              cursorIndex = -1;
              progressCount = 0;
              cursorY = phaseBase = 270 << 10;
              setPosition2(0);
              cursorIndex = 0;
              resetBoard();
              bytesIndex = 0;
              Thread.yield();
              resetState(true);
              contactMode = 0;
              resetBoardFlag();
              applyScene(gridSel);
              refreshView();
              Thread.yield();
              break;
          default:
            break;
        }
      // This is cleared on every call, including modes that load nothing, so hasHelp is true only
      // from setMenuSelection until a load finishes.
      hasHelp = false;
    }

  private static void initStrings()
  {
    hintText = readString(570360392);
    currentKey = readString(570360368);
    resumeTarget = readString(570360346);
    message = readString(570360338).toCharArray();
  }

  private static void copyPrevPosition(Actor actor, Point point)
  {
    point.x = actor.prevX;
    point.y = actor.prevY;
  }

  public static void copyCurrentPosition(Actor actor, Point point)
  {
    point.x = actor.x;
    point.y = actor.y;
  }

  /**
   * The same pair is written to both the position fields and the size fields.
   */
  private static void setPairValues(Body body, int n1, int n2)
  {
    body.x = n1;
    body.y = n2;
    body.width = n1;
    body.height = n2;
  }

  /**
   * Setting the previous position as well means the next applyMovement starts from here instead of
   * from an old position.
   */
  private static void setPosition(Actor actor, int n1, int n2)
  {
      actor.x = n1;
      actor.y = n2;
      actor.prevX = n1;
      actor.prevY = n2;    
  }
    
  private static void setVelocityFields(Body body, int n1, int n2)
  {
      body.color = 30720;
      body.row = n1;    
  }
  
  /**
   * The new position is always computed from prevX and prevY, not added to x and y. Calling this
   * again with another dt replaces the earlier result until savePrevPosition commits it.
   * scratchVec2 is shared static state, so calls must not overlap.
   */
  private static void applyMovement(Actor actor, int dt)
  {
      scratchVec2.setIndex(actor.heading);
      scratchVec2.x = mulFixed(scratchVec2.x, actor.speed);
      scratchVec2.y = mulFixed(scratchVec2.y, actor.speed);
      
      actor.x = actor.prevX + mulFixed(scratchVec2.x, dt);
      actor.y = actor.prevY + mulFixed(scratchVec2.y, dt);
  }

  private static void savePrevPosition(Actor actor)
  {
      actor.prevX = actor.x;
      actor.prevY = actor.y;
  }
  
  private static String saveSlotName(int slot)
  {
    // This builds names such as "template.1p_1", which are used as the record store name for the
    // slot.
    return new StringBuffer().append(String.valueOf("template.1p")).append("_").append(String.valueOf(slot)).toString();
  }

  private static void deleteSaveSlot(int slot)
  {
    try
    {
      // Any failure, including a store that does not exist, is ignored.
      RecordStore.deleteRecordStore(saveSlotName(slot));
    }
    catch(Exception ex)
    {
    }
  }

  private static boolean saveSlotExists(int slot)
  {
    RecordStore rstore = null;
    int cnt = 0;
    
    try
    {
      // With createIfNecessary false, a missing store throws, and cnt stays 0, so this method
      // reports false for a missing store and for an empty one. closeStore may receive null.
      rstore = RecordStore.openRecordStore(saveSlotName(slot), false);
      cnt = rstore.getNumRecords();
    }
    catch(Exception ex)
    {
    }

    closeStore(rstore);

    if(cnt != 0)
      return true;
    return false;
  }

  private static byte[] readSaveSlot(int slot, int id)
  {
    RecordStore rstore = null;
    byte[] bytes = null;

    try
    {
      // Record 1 is always read. The result is null if the store cannot be opened or the record
      // cannot be read.
      rstore = RecordStore.openRecordStore(saveSlotName(slot), false);
      bytes = rstore.getRecord(1);
    }
    catch(Exception ex)
    {
    }

    closeStore(rstore);
    return bytes;
  }
}
