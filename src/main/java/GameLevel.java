/*
 * Loads a level from a text resource of space- and newline-separated tokens, then updates and
 * draws it each frame. Most state is static and shared: the level bounds, the camera, the image
 * table and the object lists. loadLevel keeps every level object in the saved lists.
 * rebuildVisible copies only the objects near the camera into the active lists, which update and
 * render walk, and updateCamera triggers that rebuild as the camera drifts. tick adds the
 * completion score and hands off to endLevel. writeState and readState must write and read the
 * same fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {

    public static Random random;
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    public static Image[] images;
    public static int imageCount;
    public static int boundsRight;
    public static int boundsBottom;
    public static int boundsLeft;
    public static int boundsTop;
    /**
     * Per-frame screen shake offsets; they are nonzero only in frames where a back object set
     * anyTriggered.
     */
    public int shakeX;
    public int shakeY;
    public static NodeList backList;
    /**
     * The saved lists hold every object of the loaded level, while backList, frontList and
     * enemyList hold only the subset near the camera.
     */
    public static NodeList savedBackList;
    public static NodeList frontList;
    public static NodeList savedFrontList;
    public static KeyQueue player;
    public static NodeList enemyList;
    public static NodeList savedEnemyList;
    public static NodeList effectList;
    public static NodeList newEffectList;
    public static Actor focusTarget;
    public static boolean levelOver;
    public static int shurikens;
    public static long score;
    private long lastScore;
    public long levelTicks;
    /**
     * Left edge of the window last used by rebuildVisible; updateCamera compares cameraX against
     * it to decide when to rebuild.
     */
    public int cameraLimitX;
    public static boolean cameraFixed;
    public static boolean anyTriggered;
    public static int levelIndex;
    private int loadedLevel;
    public String personName;
    /**
     * Shared input of readToken and readInt; it is set to each resource in turn while loading and
     * nulled afterwards.
     */
    public static DataInputStream levelStream;
    public MainScreen screen;
    private Application app;
    /**
     * Last byte read by readToken, kept between calls so that a token ending at a newline makes
     * the next same-line read throw "Empty".
     */
    private static int lastChar;

    /**
     * Eases the camera toward the player and keeps it inside the level bounds. Facing right, the
     * target is player.x - viewWidth/5. With viewWidth 240 and player.x 500 the target is 452, so
     * a camera at 400 moves a fifth of the gap to 410. A camera at 500 may fall back at most 10,
     * to 490. Facing left mirrors this, with the target at four fifths of the view.
     */
    public final void updateCamera()
    {
        if(!player.facingLeft)
        {
            cameraX = Math.max(cameraX - 10, Math.min(player.x - viewWidth / 5, cameraX + (player.x - viewWidth / 5 - cameraX) / 5));
        } else
        {
            cameraX = Math.min(cameraX + 10, Math.max(player.x - viewWidth * 4 / 5, cameraX - (cameraX - player.x + viewWidth * 4 / 5) / 5));
        }
        // The left clamp runs before the right one, so when the level is narrower than the view,
        // the right clamp decides.
        if(cameraX < boundsLeft)
            cameraX = boundsLeft;
        if(cameraX > boundsRight - viewWidth)
            cameraX = boundsRight - viewWidth;
        // Vertically the camera moves a fifth of the way each frame toward a point that puts the
        // player 30 px below the view centre.
        cameraY += (player.y - cameraY - viewHeight / 2 - 30) / 5;
        if(cameraY < boundsTop)
            cameraY = boundsTop;
        if(cameraY > boundsBottom - viewHeight)
            cameraY = boundsBottom - viewHeight;
        // After a rebuild cameraLimitX is cameraX - 100, so the camera sits 100 past the limit.
        // Moving about 50 px either way leaves the 50..150 band and rebuilds a window reaching 100
        // px beyond each side of the view.
        if(!cameraFixed && (cameraX < cameraLimitX + 50 || cameraX > cameraLimitX + 200 - 50))
            rebuildVisible(cameraX - 100, cameraX + viewWidth + 100);
    }

    public GameLevel(Application application, MainScreen mainscreen)
    {
        loadedLevel = -1;
        app = application;
        levelIndex = -1;
        screen = mainscreen;
        viewWidth = MainScreen.screenWidth;
        // The view height is the screen height, capped at MainScreen.maxViewHeight.
        viewHeight = screen.getScreenHeight() >= MainScreen.maxViewHeight ? MainScreen.maxViewHeight : screen.getScreenHeight();
    }

    /**
     * Draws in layers: back objects below depth -10, then the front list, then back objects below
     * depth 0, then the player, enemies and effects, and last the remaining back objects on top.
     * The three back loops share backNode, which relies on backList being in ascending depth
     * order.
     */
    public final void render(Graphics g)
    {
        ListNode backNode = backList.head;
        for(; backNode != null && backNode.item.depth < -10; backNode = backNode.next)
            backNode.item.drawIfVisible(g);

        ListNode node;
        for(node = frontList.head; node != null; node = node.next)
            node.item.drawIfVisible(g);

        for(; backNode != null && backNode.item.depth < 0; backNode = backNode.next)
            backNode.item.drawIfVisible(g);

        player.drawIfVisible(g);
        g.setClip(0, 0, viewWidth, viewHeight);
        for(ListNode enemyNode = enemyList.head; enemyNode != null; enemyNode = enemyNode.next)
            enemyNode.item.drawIfVisible(g);

        for(node = effectList.head; node != null; node = node.next)
            node.item.drawIfVisible(g);

        for(node = newEffectList.head; node != null; node = node.next)
            node.item.drawIfVisible(g);

        for(; backNode != null; backNode = backNode.next)
            backNode.item.drawIfVisible(g);

        g.setColor(0);
        g.drawRect(0, 0, viewWidth / 2 - 2, 7);
        int health = player.health;
        int maxHealth = player.maxHealth;
        // The bar shifts from red to green, and maxHealth must be nonzero. With maxHealth 100 and
        // health 25, green is 510*25/100 = 127, giving (255,127,0). With health 75, red is
        // 510*25/100 = 127, giving (127,255,0).
        if(health < maxHealth / 2)
            g.setColor(255, (510 * health) / maxHealth, 0);
        else
            g.setColor((255 * 2 * (maxHealth - health)) / maxHealth, 255, 0);
        g.fillRect(1, 1, ((viewWidth / 2 - 2) - 1) * health / maxHealth, 6);
        if(focusTarget != null)
        {
            g.setColor(0);
            g.drawRect(viewWidth - viewWidth / 2 + 1, 0, viewWidth / 2 - 2, 7);
            int targetHealth = focusTarget.health;
            int targetMaxHealth = focusTarget.maxHealth;
            if(targetHealth < targetMaxHealth / 2)
                g.setColor(255, (255 * 2 * targetHealth) / targetMaxHealth, 0);
            else
                g.setColor((255 * 2 * (targetMaxHealth - targetHealth)) / targetMaxHealth, 255, 0);
            // The target's bar grows leftward from the right edge, so its x is viewWidth - 1 -
            // barWidth.
            int barWidth = ((viewWidth / 2 - 2) - 1) * focusTarget.health / focusTarget.maxHealth;
            g.fillRect((viewWidth - 1) - barWidth, 1, barWidth, 6);
        }
        g.setFont(CommandScreen.defaultFont);
        if(shurikens > 0)
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(Assets.getImage(4), 0, 8, 20);
            g.setColor(0);
            g.drawImage(images[imageCount - 5], 0, 19, 6);
            screen.drawAlignedString(g, "x" + shurikens, images[imageCount - 5].getWidth() + 1, 19, 6);
        }
        screen.drawMirroredImage(g, Assets.getImage(4), viewWidth - 1, 8, 0, 0, 21 * 4, 11 * 2);
        String s = "" + score;
        g.setColor(0);
        screen.drawAlignedString(g, s, viewWidth - 1, 19, 10);
    }

    /**
     * Runs one frame: back objects think, then the player, enemies and effects, then
     * Actor.updateAll. The camera moves last, so it follows the positions just computed.
     */
    public final void update()
    {
        newEffectList.tail = null;
        newEffectList.head = null;
        player.updateBounds();
        anyTriggered = false;
        ListNode node;
        for(node = backList.head; node != null; node = node.next)
            node.item.think();

        if(anyTriggered)
        {
            // nextInt() % 7 may be negative, so shakeX is in -6..6, while shakeY is in -14..0.
            shakeX = random.nextInt() % 7;
            shakeY = -Math.abs(random.nextInt() % 15);
        } else
        {
            shakeX = 0;
            shakeY = 0;
        }
        player.think();
        for(node = enemyList.head; node != null; node = node.next)
            node.item.think();

        // effects that are finished or off screen are dropped from the list
        ListNode effectNode = effectList.head;
        while(effectNode != null)
        {
            effectNode.item.think();
            if(effectNode.item.persistent && effectNode.item.onScreen)
            {
                effectNode = effectNode.next;
                continue;
            }
            // The next node is read before removeCurrent unlinks the cursor node, so the walk can
            // go on past it.
            effectList.cursor = effectNode;
            effectNode = effectNode.next;
            effectList.removeCurrent();
        }

        Actor.updateAll();
        updateCamera();
    }

    /**
     * A dead player replays the level. Otherwise the game moves to the next level, and after level
     * index 4 it shows the ending. Resetting loadedLevel there makes any later loadLevel parse the
     * resources again.
     */
    public final void endLevel()
    {
        if(player.health <= 0)
            restartLevel();
        else
        if(levelIndex < 4)
        {
            levelOver = false;
            levelIndex++;
            app.startLevel(levelIndex, null);
        } else
        {
            loadedLevel = -1;
            images = null;
            Assets.clear();
            app.showEnding();
        }
    }

    /**
     * Drops every level reference, the player included, so memory can be reclaimed before a new
     * level is parsed.
     */
    private void clearLists()
    {
        focusTarget = null;
        savedEnemyList = null;
        savedBackList = null;
        savedFrontList = null;
        backList = null;
        images = null;
        effectList = null;
        newEffectList = null;
        frontList = null;
        Actor.arena = null;
        enemyList = null;
        player = null;
        Actor.player = null;
        personName = null;
    }

    /**
     * Reads the fields in writeState's order, starting after the level index that writeState
     * writes first. The objects are read into the saved lists, so the same level must already be
     * loaded. Any exception is swallowed and may leave the state partly read.
     */
    public final void readState(DataInputStream datainputstream)
    {
        try {
            score = datainputstream.readLong();
            lastScore = datainputstream.readLong();
            levelTicks = datainputstream.readLong();
            levelOver = datainputstream.readBoolean();
            shurikens = datainputstream.readInt();
            Lobby.difficulty = datainputstream.readInt();
            player.load(datainputstream);
            ListNode node = savedBackList.head;
            for(; node != null; node = node.next)
                node.item.load(datainputstream);

            node = savedEnemyList.head;
            for(; node != null; node = node.next)
                node.item.load(datainputstream);

            // The camera starts centred on the player, and updateCamera then clamps it and
            // rebuilds the active lists.
            cameraX = player.x - viewWidth / 2;
            cameraY = player.y - viewHeight / 2;
            updateCamera();
            focusTarget = null;
            KeyQueue.releaseDirections();
        } 
        catch (Exception ex) {
        }
    }

    /**
     * Parses a level resource. First come two ignored numbers, then the bounds, then object and
     * image tokens up to "Ninja", then the player start. Then come enemy lines: the first begins
     * with a person name, and each has x y and an optional "boss". Calling it again for the
     * already loaded level does nothing.
     */
    public final void loadLevel(int level)
        throws Exception
    {
        if(loadedLevel == level)
            return;
        clearLists();
        Assets.clear();
        // some levels need extra shared images
        if(level != 2 && level != 3)
        {
            if(level == 4)
                Assets.getImage(16);
        } else
        {
            Assets.getImage(14);
        }
        Lobby reusedEnemy = null;
        levelIndex = level;
        String path = "/Levels/Level" + level + "/level.txt";
        levelStream = new DataInputStream(new ByteArrayInputStream(Application.loadResource("Level " + level, path)));
        // readInt(false) reads within the current line, while readInt(true) first skips newlines.
        readInt(false);
        readInt(true);
        System.gc();
        Thread.sleep(10L);
        Thread.yield();
        backList = new NodeList();
        frontList = new NodeList();
        images = new Image[30];
        boundsLeft = readInt(true);
        boundsTop = readInt(false);
        boundsRight = readInt(false);
        boundsBottom = readInt(false);
        cameraX = boundsLeft;
        cameraY = boundsBottom;
        imageCount = 0;
        boolean commonLoaded = false;
        // the object section ends at the "Ninja" token
        try
        {
            do
            {
                String token = readToken(true);
                int type = -1;
                if(token.compareTo("wall") == 0)
                    type = 1;
                else
                if(token.compareTo("stairs") == 0)
                    type = 2;
                else
                if(token.compareTo("rope") == 0)
                    type = 3;
                else
                if(token.compareTo("health") == 0)
                    type = 4;
                else
                if(token.compareTo("anim") == 0)
                    type = 5;
                else
                if(token.compareTo("finish") == 0)
                    type = 6;
                else
                if(token.compareTo("pack") == 0)
                    type = 7;
                else
                if(token.compareTo("fire") == 0)
                    type = 8;
                else
                if(token.compareTo("simple") == 0)
                    type = 0;
                else
                if(token.compareTo("background") == 0)
                    type = 200;
                else
                if(token.compareTo("Ninja") == 0)
                    throw new Exception("All right");
                // Known keywords map to object types. For example "rope" gives 3, and "wall" (1)
                // goes to frontList while the rest go to backList. The five common images load
                // before the first object. Any other token is taken as an image path, and those
                // past 30 are skipped.
                if(type >= 0)
                {
                    Hazard hazard;
                    if(!commonLoaded)
                    {
                        commonLoaded = true;
                        images[imageCount++] = Application.loadImage("/Levels/Common/icon.png");
                        images[imageCount++] = Application.loadImage("/Levels/Common/blast.png");
                        int shurikenIndex = 1;
                        do
                            images[imageCount++] = Application.loadImage("/Levels/Common/shuriken0" + shurikenIndex + ".png");
                        while(++shurikenIndex < 4);
                    }
                    hazard = new Hazard();
                    hazard.setType(type);
                    if(type == 1)
                        frontList.insertSorted(hazard);
                    else
                        backList.insertSorted(hazard);
                } else
                {
                    if(imageCount >= 30)
                        continue;
                    images[imageCount++] = Application.loadImage("/" + token + ".png");
                }
            } while(true);
        }
        catch(Exception ex)
        {
            // Only the "All right" thrown at the "Ninja" token ends the section normally. Any
            // other failure, such as a missing image, propagates to the caller.
            if(ex.getMessage() == null || ex.getMessage().compareTo("All right") != 0)
                throw ex;
        }

        boolean createdPlayer = false;
        if(player == null)
        {
            createdPlayer = true;
            player = new KeyQueue();
        }
        Actor.arena = backList;
        Actor.player = player;
        player.startX = readInt(true);
        player.startY = readInt(false);
        // The first enemy of the previous level is kept so it can be reused when the person name
        // stays the same.
        if(savedEnemyList != null && savedEnemyList.head != null){
            reusedEnemy = (Lobby) savedEnemyList.head.item;
        }
        savedEnemyList = null;
        enemyList = new NodeList();
        // enemy entries run until the end of the file
        try{
            do {
                Lobby enemy;
                if(enemyList.head == null && reusedEnemy != null)
                {
                    enemy = reusedEnemy;
                    reusedEnemy.isBoss = false;
                } else
                {
                    enemy = new Lobby();
                }
                if(enemyList.head == null)
                {
                    String name = readToken(true);
                    if(personName == null || name.compareTo(personName) != 0)
                        reusedEnemy = null;
                    personName = name;
                } else
                {
                    // Enemies after the first copy the head enemy, and their own start position is
                    // read afterwards.
                    enemy = new Lobby();
                    enemy.copyFrom((Lobby)enemyList.head.item);
                }
                enemy.startX = readInt(true);
                enemy.startY = readInt(false);
                try{
                    String flagToken = readToken(false);
                    if(flagToken.compareTo("boss") == 0)
                        enemy.isBoss = true;
                } catch(Exception tokenEx) {
                    // "Empty" here means the line has no third token, so the enemy is not a boss.
                    if(tokenEx.getMessage() == null || tokenEx.getMessage().compareTo("Empty") != 0)
                        throw tokenEx;
                }
                enemyList.insertSorted(enemy);
            } while(true);
        } catch(Exception endEx)
        {
            // Running out of tokens ends the enemy list. A non-numeric coordinate throws
            // NumberFormatException, which is rethrown.
            if(endEx.getMessage() == null || endEx.getMessage().compareTo("Empty") != 0)
                throw endEx;
        }
        levelStream.close();
        if(createdPlayer)
        {
            if(personName.compareTo("Ninja") != 0)
                Application.loadResource(personName, "/Persons/" + personName + ".txt");
            levelStream = new DataInputStream(new ByteArrayInputStream(Application.loadResource("Ninja", "/Persons/Ninja.txt")));
            readInt(false);
            try {
                player.loadFromResources(1);
            }
            catch(Exception playerEx) {
                if(playerEx.getMessage() == null || playerEx.getMessage().compareTo("All right") != 0)
                    throw playerEx;
            }
            levelStream.close();
        }
        // When the head enemy was not reused, its data is loaded only after the loop, so the
        // earlier copies are repeated here to give every enemy the loaded data.
        if(reusedEnemy == null && enemyList.head != null)
        {
            Actor template = (Lobby)enemyList.head.item;
            if(personName.compareTo("Ninja") == 0)
            {
                template.copyFrom(player);
            } else
            {
                byte data[] = Application.loadResource(personName, "/Persons/" + personName + ".txt");
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                levelStream = new DataInputStream(input);
                readInt(false);
                try {
                    template.loadFromResources(1);
                }
                catch(Exception personEx) {
                    if(personEx.getMessage() == null || personEx.getMessage().compareTo("All right") != 0)
                        throw personEx;
                }
                levelStream.close();
            }
            for(ListNode node = enemyList.head.next; node != null; node = node.next)
                ((Actor) (node.item)).copyFrom(template);

        }
        savedFrontList = frontList;
        savedBackList = backList;
        savedEnemyList = enemyList;
        effectList = new NodeList();
        newEffectList = new NodeList();
        // On the first level the score to return to on restart is zero.
        if(levelIndex == 1)
            lastScore = 0L;
        loadedLevel = levelIndex;
        levelStream = null;
        return;
    }

    /**
     * Rebuilds the active lists from the saved ones and keeps only items whose span overlaps
     * (left, right) strictly. Enemies are tested by their rangeLeft..rangeRight and must be
     * persistent. A focus target that drops out is cleared. nearestBlock is reset because it may
     * point to an object no longer active.
     */
    private void rebuildVisible(int left, int right)
    {
        backList = new NodeList();
        frontList = new NodeList();
        enemyList = new NodeList();
        ListNode node = savedBackList.head;
        for(; node != null; node = node.next)
            if(right > node.item.x && left < node.item.x + node.item.width)
                backList.insertSorted(node.item);

        node = savedFrontList.head;
        for(; node != null; node = node.next)
            if(right > node.item.x && left < node.item.x + node.item.width)
                frontList.insertSorted(node.item);

        node = savedEnemyList.head;
        for(; node != null; node = node.next)
            if(right > ((Lobby) (node.item)).rangeLeft && left < ((Lobby) (node.item)).rangeRight && node.item.persistent)
            {
                enemyList.insertSorted(node.item);
                ((Lobby) (node.item)).holder = null;
            } else
            if(focusTarget == node.item)
                focusTarget = null;

        player.nearestBlock = null;
        cameraLimitX = left;
    }

    /**
     * Writes levelIndex, then the same fields that readState reads. Write errors are swallowed.
     */
    public final void writeState(DataOutputStream dataoutputstream)
    {
        try{
            dataoutputstream.writeInt(levelIndex);
            dataoutputstream.writeLong(score);
            dataoutputstream.writeLong(lastScore);
            dataoutputstream.writeLong(levelTicks);
            dataoutputstream.writeBoolean(levelOver);
            dataoutputstream.writeInt(shurikens);
            dataoutputstream.writeInt(Lobby.difficulty);
            player.save(dataoutputstream);
            ListNode node = savedBackList.head;
            for(; node != null; node = node.next)
                node.item.save(dataoutputstream);

            node = savedEnemyList.head;
            for(; node != null; node = node.next)
                node.item.save(dataoutputstream);

            updateCamera();
            focusTarget = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Integer.valueOf throws NumberFormatException on a non-numeric token, so a malformed level
     * fails instead of yielding a number.
     */
    public static final int readInt(boolean flag)
        throws Exception
    {
        String s = readToken(flag);
        return Integer.valueOf(s).intValue();
    }

    /**
     * Called once per game tick. On completion with the player alive, it adds 1000*(difficulty+1).
     * Past level 1 it also adds a time bonus of (10 - ticks/600)*100 when ticks <= 6000; for
     * example 1300 ticks gives (10-2)*100 = 800. Storing lastScore then fixes the score that a
     * later restart returns to.
     */
    public final void tick()
    {
        if(levelOver)
        {
            if(player.health > 0)
            {
                score += 1000 * (Lobby.difficulty + 1);
                if(levelIndex > 1 && levelTicks <= 6000L)
                    score += (10L - levelTicks / 600L) * 100L;
                levelTicks = 0L;
                lastScore = score;
            }
            endLevel();
        } else
        {
            levelTicks++;
        }
    }

    // Reads the next space or newline separated token; throws "Empty" when none is left
    public static final String readToken(boolean flag)
        throws Exception
    {
        StringBuffer stringbuffer = new StringBuffer();
        // With flag false a read never crosses a newline. For the line "12 34", a third same-line
        // read throws "Empty" and resets lastChar.
        if(lastChar == 10 && !flag)
        {
            lastChar = 0;
            throw new Exception("Empty");
        }
        lastChar = levelStream.read();
        do
        {
            if(lastChar == -1)
                break;
            if(lastChar == 32 || lastChar == 10)
            {
                // Leading spaces are always skipped, but a leading newline is skipped only when
                // flag is true. Otherwise it ends the token empty and causes "Empty".
                if(stringbuffer.length() <= 0 && (flag || lastChar == 32))
                {
                    lastChar = levelStream.read();
                    continue;
                } else
                {
                    break;
                }
            }
            // Carriage returns and zero bytes are dropped, so line ending style does not matter.
            if(lastChar != 13 && lastChar != 0)
                stringbuffer.append((char)lastChar);
            lastChar = levelStream.read();
        } while(true);
        if(stringbuffer.length() == 0)
            throw new Exception("Empty");
        else
            return stringbuffer.toString();
    }

    /**
     * Resets every saved object and the player and restores the full lists as the active ones.
     * Shurikens go back to 3, and the score returns to lastScore.
     */
    public final void restartLevel()
    {
        effectList = new NodeList();
        newEffectList = new NodeList();
        if(levelIndex == 1)
            lastScore = 0L;
        levelOver = false;
        shurikens = 3;
        player.reset();
        for(ListNode node = savedBackList.head; node != null; node = node.next)
            node.item.reset();

        for(ListNode node = savedFrontList.head; node != null; node = node.next)
            node.item.reset();

        for(ListNode node = savedEnemyList.head; node != null; node = node.next)
            node.item.reset();

        cameraX = player.x - viewWidth / 2;
        cameraY = player.y - viewHeight / 2;
        // The limit lies 500 px right of the camera, so the margin check in updateCamera usually
        // fails and rebuilds the active lists around the player.
        cameraLimitX = cameraX + 500;
        backList = savedBackList;
        frontList = savedFrontList;
        enemyList = savedEnemyList;
        updateCamera();
        focusTarget = null;
        levelTicks = 0L;
        score = lastScore;
        shakeX = 0;
        shakeY = 0;
        anyTriggered = false;
    }

    static 
    {
        random = new Random();
        cameraFixed = false;
        lastChar = 0;
    }
}
