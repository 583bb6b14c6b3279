/*
 * Runs a full-screen MIDP canvas that shows a timed splash sequence, a main menu, an alphabet grid
 * with a text page for each letter, help and about pages, news lists and articles loaded over
 * HTTP, a link list and a melody player. The render thread started by start() calls repaint()
 * every frameDelay milliseconds. paint() then both draws the current screen and advances a state
 * machine keyed by the screenState string, acting on key flags that keyPressed sets and
 * keyReleased clears. Text pages go through layoutText, which wraps lines and pulls inline images,
 * boxes, links and melodies into shared arrays that the scroll, link and melody screens read. News
 * files are fetched on extra short-lived threads that run the same run() method, told apart by the
 * loadingRequested flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MenuCanvas extends Canvas implements Runnable, PlayerListener
{

    /**
     * Used for the display and for platform requests; the midlet field is what the resource
     * archives, sprites and exitApp receive.
     */
    private Main main;
    private final Main midlet;
    /**
     * 1-based index into cheatTitles and cheatTexts on the Cheat screen; left and right wrap it
     * between 1 and listCount.
     */
    private int selectedIndex;
    /**
     * 1-based selection in the main menu; screens that return to the main menu set it so the item
     * they came from is highlighted again.
     */
    private int menuSel = 1;
    /**
     * 0-based selection in the link list, unlike the 1-based menu and news selections.
     */
    private int linkSel = 0;
    /**
     * 0-based selection in the melody list.
     */
    private int melSel = 0;
    /**
     * Key flags set by keyPressed and read by paint on the next frame; list screens clear a flag
     * as soon as they act on it, while scroll screens leave up and down set so a held key keeps
     * scrolling every frame until keyReleased clears it.
     */
    private boolean downPressed;
    private boolean upPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean selectPressed;
    private boolean backPressed;
    private boolean confirmPressed;
    private String leftSoftText;
    private String rightSoftText;
    private String titleText;
    /**
     * Name of the current screen; paint compares it with string literals, so a value with no
     * matching branch gets only the cleared background plus header and footer.
     */
    private String screenState;
    private String mainTitle;
    private String[] mainMenuItems;
    private String[] groupTitles;
    private String[] linkLabels;
    private String[] linkTargets;
    private boolean hasLinks;
    /**
     * True while a news fetch is pending; run() uses it to tell a fetch thread from the render
     * thread, and paint checks it so that only one fetch thread starts at a time.
     */
    private boolean loadingRequested;
    /**
     * Screen that LinkMenu and MelMenu return to on back.
     */
    private String previousScreen;
    /**
     * Base time for the splash phases; start() moves it while the data files load.
     */
    private long splashStartTime;
    private long lastScrollTime;
    /**
     * Index shared by scrollSteps and scrollDelays: auto-scroll moves scrollSteps[level] pixels
     * whenever scrollDelays[level] ms have passed, so level 0 moves 1 pixel per 200 ms and level 5
     * moves 3 pixels per 10 ms.
     */
    private int scrollSpeedLevel;
    private int[] scrollSteps;
    private int[] scrollDelays;
    /**
     * Number of entries in textLines that drawScrollArea and the scroll bounds use.
     */
    private int textLineCount;
    private Image themeStrip;
    private Image logoImage, logoImage2, logoImage3, alphabetImage, frameImage;
    /**
     * Vertical offset of the text page in pixels; zero shows the top, and scrolling down makes it
     * more negative.
     */
    private int scrollOffset;
    /**
     * Top y of the first row of each list; kept between frames so the shifting loops in paint move
     * a long list by whole rows around the selection.
     */
    private int mainMenuTop;
    private int listTop;
    private int cheatTop;
    private int linkTop;
    private int melodyTop;
    private String[] textLines;
    private ImageSprite[] inlineImages;
    private MenuBox[] inlineLists;
    /**
     * Asks the next paint of a text or news screen to rebuild its layout or soft-key labels once;
     * the screen clears it after doing so.
     */
    private boolean needsRedraw;
    private String[][] listItemsByGroup;
    private String[][] listHintsByGroup;
    private int groupCount;
    private String aboutText;
    private String helpText;
    private int listCount;
    private String[] cheatTitles;
    private String[] cheatTexts;
    private int splashDuration;
    private int frameDelay;
    private int scrollStep;
    private Font plainFont;
    private Font mediumFont;
    private Font textFont;
    private Font timeFont;
    private boolean running;
    private boolean autoScroll;
    private int pendingX, pendingY, pendingZ, pendingW, fontStyle, pendingV, pendingU, pendingT, textFontSize;
    private int screenWidth;
    private int screenHeight;
    /**
     * Header and footer heights are equal and set from the plain font in the constructor;
     * contentHeight is what remains between them.
     */
    private int headerHeight;
    private int contentHeight;
    private int footerHeight;
    private boolean centeredText;
    /**
     * These colors come from the bottom pixel row of theme.png in the constructor and stay 0 if
     * that image cannot be read.
     */
    private int bgColor;
    private int bodyTextColor;
    private int shadowColor;
    private int textColor;
    private int itemColor;
    private int selectedColor;
    private int frameFillColor;
    private int frameBorderColor;
    private int arrowColorOn;
    private int arrowColorOff;
    private int arrowColorAutoScroll;
    private int clockShadowColor;
    private int clockColor;
    private int stripeColor;
    /**
     * One color per pixel row of the footer and header, built by makeGradient.
     */
    private int[] footerGradient;
    private int[] headerGradient;
    private int newsSel = 1;
    private int newsSubSel = 1;
    /**
     * Both are replaced from resource "2" during start(); the news URLs join baseUrl, a file name
     * and fileExt.
     */
    private String baseUrl = "";
    private String fileExt = "db";
    private String[] newsTitles;
    private String[] newsSubTitles;
    private String[] newsTexts;
    /**
     * pak0 supplies the logos and menu data files, pak1 the inline images, alphabet data and
     * audio.
     */
    private ResourceArchive resourcePak0;
    private ResourceArchive resourcePak1;
    private String[] cheatOptions;
    private String cheatHint;
    /**
     * Cursor in the 6-column by 5-row alphabet grid; column 0 is drawn at the right edge.
     */
    private int alphabetCol;
    private int alphabetRow;
    private String[] alphLetters;
    private String[] alphDescs;
    private String playLabel;
    private String stopLabel;
    private int alphSelected;
    private boolean hasMelodies;
    private String[] melodyItems;
    private String[] melodyUrls;
    private int[] melodyDurations;
    private Player player;
    /**
     * True while a melody plays and also during the wait before a repeat scheduled in
     * playerUpdate, so the soft key keeps showing the stop label.
     */
    private boolean playing;
    private String melodyTitle;
    /**
     * Pending repeat of the current melody; stopTimer cancels it.
     */
    private Timer timer;
    private TimerTask timerTask;
    private int playDuration;
    /**
     * Marquee state for header titles wider than the screen: pauseTicksB counts frames of pause
     * before scrolling starts and pauseTicks frames of pause at the far end.
     */
    private int titleScrollX;
    private int scrollAmount = 2;
    private int pauseTicks = 10;
    private int pauseTicksB = 10;
    /**
     * Marquee state for the selected news row, reset by resetScroll whenever the selection
     * changes.
     */
    private int newsScrollX;
    private int newsPauseA = 10;
    private int newsPauseB = 10;
    /**
     * The stripe transition splits the screen into stripeCount bands whose height grows or shrinks
     * by stripeStep pixels each frame.
     */
    private int stripeCount = 10;
    private int stripeStep = 2;
    private int stripeHeightOut;
    private int stripeHeight;
    private int stripeHeightIn;
    private int stripeCurrent;
    /**
     * One-shot flags so each splash phase starts its stripe effect only on its first qualifying
     * frame.
     */
    private boolean splashInitA = true;
    private boolean splashInitB = true;
    private boolean splashInitC = true;
    /**
     * True while the option overlay is open on the Cheat screen; cheatSel is its 1-based
     * selection.
     */
    private boolean cheatEditing;
    private int cheatSel;

    public MenuCanvas(Main midlet, Main main)
    {
        this.midlet = midlet;
        leftSoftText = "";
        rightSoftText = "";
        titleText = "";
        scrollSteps = new int[]
        {
            1, 1, 1, 1, 2, 3
        };
        scrollDelays = new int[]
        {
            200, 100, 50, 10, 10, 10
        };
        scrollOffset = 0;
        // Switching to full-screen mode first so that the width and height read below cover the
        // whole screen.
        setFullScreenMode(true);
        this.main = main;

        screenWidth = getWidth();
        screenHeight = getHeight();
        downPressed = upPressed = leftPressed = rightPressed = selectPressed = backPressed = confirmPressed = false;
        screenState = "Splash";
        menuSel = 1;
        pendingX = pendingY = pendingZ = pendingW = 0;
        fontStyle = Font.STYLE_BOLD;
        pendingV = pendingU = pendingT = 0;
        textFontSize = Font.SIZE_SMALL;
        splashDuration = 3000;
        frameDelay = 10;
        scrollStep = 3;
        scrollSpeedLevel = 3;
        running = true;
        autoScroll = false;
        // Both archives are opened by name here; the loads below and in start() read entries from
        // them.
        resourcePak0 = new ResourceArchive(midlet, "/pak0");
        resourcePak1 = new ResourceArchive(midlet, "/pak1");
        // One try covers all five images, so a missing entry also leaves every image after it
        // unloaded.
        try
        {
            logoImage = Image.createImage(resourcePak0.openStream("logo.png"));
            logoImage2 = Image.createImage(resourcePak0.openStream("logo2.png"));
            logoImage3 = Image.createImage(resourcePak0.openStream("logo3.png"));
            alphabetImage = Image.createImage(resourcePak0.openStream("Alph.png"));
            frameImage = Image.createImage(resourcePak0.openStream("Frame.png"));
        } catch (Exception e) {}
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, fontStyle, Font.SIZE_MEDIUM);
        timeFont = mediumFont;
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, textFontSize);
        // With a plain font 16 pixels high, header and footer are each 20 pixels, and on a
        // 320-pixel screen contentHeight is 280.
        footerHeight = headerHeight = plainFont.getHeight() + 4;
        contentHeight = screenHeight - footerHeight - headerHeight;
        try
        {
            Image themeImage = Image.createImage("/theme.png");
            // Copies the theme image into a mutable image one row shorter, so the palette row at
            // the bottom is cut off and only the picture is drawn as background.
            themeStrip = Image.createImage(themeImage.getWidth(), themeImage.getHeight() - 1);
            themeStrip.getGraphics().drawImage(themeImage, 0, 0, 0);
            // The last pixel row of the theme image holds the color palette
            int[] sampleRow = new int[themeImage.getWidth()];
            // Reads the whole bottom row of pixels; each palette slot is one pixel position in
            // that row.
            themeImage.getRGB(sampleRow, 0, themeImage.getWidth(), 0, themeImage.getHeight() - 1, themeImage.getWidth(), 1);
            centeredText = true;
            // Masking with 0xffffff drops the alpha byte, since setColor takes a 24-bit RGB value.
            bgColor = 0xffffff & sampleRow[0];
            bodyTextColor = 0xffffff & sampleRow[1];
            shadowColor = 0xffffff & sampleRow[2];
            textColor = 0xffffff & sampleRow[3];
            int footerStart = 0xffffff & sampleRow[4];
            int footerEnd = 0xffffff & sampleRow[5];
            int headerStart = 0xffffff & sampleRow[6];
            int headerEnd = 0xffffff & sampleRow[7];
            itemColor = 0xffffff & sampleRow[8];
            selectedColor = 0xffffff & sampleRow[9];
            frameFillColor = 0xffffff & sampleRow[10];
            frameBorderColor = 0xffffff & sampleRow[11];
            arrowColorOn = 0xffffff & sampleRow[16];
            arrowColorOff = 0xffffff & sampleRow[17];
            arrowColorAutoScroll = 0xffffff & sampleRow[18];
            clockShadowColor = 0xffffff & sampleRow[19];
            clockColor = 0xffffff & sampleRow[20];
            stripeColor = 0xffffff & sampleRow[21];
            // The gradients need headerHeight and footerHeight, so they are built after the font
            // sizes are known.
            headerGradient = makeGradient(headerStart, headerEnd, headerHeight);
            footerGradient = makeGradient(footerStart, footerEnd, footerHeight);
        } catch (Exception e) {}
    }

    /**
     * Builds a table of steps colors from start to end by interpolating each 8-bit channel
     * separately. For start 0x000000, end 0x646464 and steps 4, the red delta is -100, so index 1
     * gives 0 - (-10000/4/100) = 25 and index 2 gives 50, yielding 0x000000, 0x191919, 0x323232,
     * 0x646464. The first and last entries are set directly, so steps must be at least 1; with
     * steps 1 the single entry ends as end.
     */
    private static int[] makeGradient(int start, int end, int steps)
    {
        int[] gradient = new int[steps];
        int startRed = start >> 16 & 0xff;
        int startGreen = start >> 8 & 0xff;
        int startBlue = start & 0xff;
        int endRed = end >> 16 & 0xff;
        int endGreen = end >> 8 & 0xff;
        int endBlue = end & 0xff;
        int redDelta = startRed - endRed;
        int greenDelta = startGreen - endGreen;
        int blueDelta = startBlue - endBlue;
        gradient[0] = start;
        gradient[steps - 1] = end;
        for (int index = 1; index < steps - 1; index++)
        {
            // Subtraction binds tighter than the shifts and the ORs, so each channel is computed
            // whole before it is moved into place; each channel stays between its start and end
            // values, so no masking is needed.
            gradient[index] = startRed - redDelta * 100 * index / steps / 100 << 16 | startGreen - greenDelta * 100 * index / steps / 100 << 8
                              | startBlue - blueDelta * 100 * index / steps / 100;
        }

        return gradient;
    }

    /**
     * Starts the render thread, then loads the data files and alphabet on the caller's thread
     * while the first logo is already showing.
     */
    public final void start()
    {
        // Setting the start a minute ahead keeps the elapsed splash time negative while the files
        // load, so the first logo stays up and its stripe effect cannot begin; the reset after
        // loading starts the real timing.
        splashStartTime = System.currentTimeMillis() + 60000L;
        new Thread(this).start();
        // Loads resources "0", "1" and "2" as types 0, 1 and 2 of loadData.
        for (int profileIndex = 0; profileIndex <= 2; profileIndex++)
            loadData("" + profileIndex, profileIndex);

        loadAlphabet();
        splashStartTime = System.currentTimeMillis();
    }

    /**
     * Serves two roles: with loadingRequested false it is the render loop, and with it true it
     * performs a single news download and returns.
     */
    public final void run()
    {
        if (loadingRequested)
        {
            // The news index is fetched until its titles arrive; after that every fetch is for the
            // article list of the selected news entry.
            if (newsTitles == null)
            {
                try
                {
                    // The ternary adds a slash only when baseUrl lacks one, so both "a" and "a/"
                    // give "a/news." followed by fileExt.
                    HttpConnection newsIndex = (HttpConnection)Connector.open(baseUrl + (baseUrl.endsWith("/") ? "" : "/") + "news." + fileExt);
                    // The response status is read but not tested; the body is parsed whatever the
                    // code.
                    newsIndex.getResponseCode();
                    byte indexBytes[] = readBody(newsIndex);
                    DataInputStream indexData = new DataInputStream(new ByteArrayInputStream(indexBytes));
                    try
                    {
                        int count = indexData.readInt();
                        // Each entry holds two strings of at least 2 length bytes each, so a count
                        // above a quarter of the body cannot fit and is rejected before any array
                        // is allocated.
                        if (count < 0 || count > indexBytes.length / 4)
                            throw new EOFException();
                        // Titles go into a local array and are published only after every entry
                        // has been read, so a failed parse leaves newsTitles null and the screen
                        // keeps showing its loading text.
                        String titles[] = new String[count];
                        for (int index = 0; index < count; index++)
                        {
                            titles[index] = indexData.readUTF();
                            // The second string of each index entry is read only to advance the
                            // stream.
                            indexData.readUTF();
                        }
                        newsTitles = titles;

                    }
                    catch (Exception e) {}
                    indexData.close();
                    // Clearing the flag lets a later visit start another fetch; needsRedraw makes
                    // the news screen refresh its soft key if it is still shown.
                    loadingRequested = false;
                    if (screenState.equals("NewsMenu"))
                        needsRedraw = true;
                }
                catch (Exception e)
                {
                    // On a connection or read failure nothing is stored; a new fetch starts only
                    // when the screen sets needsRedraw again, for example when it is reopened.
                    loadingRequested = false;
                }
            }
            else
            {
                try
                {
                    // The article list is named by the 0-based news index, so with newsSel 3 and
                    // baseUrl "a" the request is "a/2." followed by fileExt.
                    HttpConnection newsSubIndex = (HttpConnection)Connector.open(baseUrl + (baseUrl.endsWith("/") ? "" : "/") + (newsSel - 1) + "." + fileExt);
                    newsSubIndex.getResponseCode();
                    byte subBytes[] = readBody(newsSubIndex);
                    DataInputStream subData = new DataInputStream(new ByteArrayInputStream(subBytes));
                    try
                    {
                        int subCount = subData.readInt();
                        if (subCount < 0 || subCount > subBytes.length / 4)
                            throw new EOFException();
                        String subTitles[] = new String[subCount];
                        String texts[] = new String[subCount];
                        for (int index = 0; index < subCount; index++)
                        {
                            subTitles[index] = subData.readUTF();
                            texts[index] = subData.readUTF();
                        }
                        // Texts and sub-titles are stored together only after a complete parse,
                        // keeping the two arrays the same length.
                        newsTexts = texts;
                        newsSubTitles = subTitles;

                    }
                    catch (Exception e) {}
                    subData.close();
                    loadingRequested = false;
                    if (screenState.equals("NewsSubMenu"))
                        needsRedraw = true;
                }
                catch (Exception e)
                {
                    loadingRequested = false;
                }
            }
        }
        else
        {
            // Repaints until paint sets running to false, then ends the application.
            while (running)
            {
                repaint();
                try
                {
                    Thread.sleep(frameDelay);
                }
                catch (InterruptedException e) { }
            }
            midlet.exitApp();
        }
    }

    /**
     * Reads the whole response body into memory. With a declared length it reads exactly that many
     * bytes in chunks of up to 1024, so a declared 2500 takes reads of 1024, 1024 and 452; with no
     * length it reads until end of stream.
     */
    private static byte[] readBody(HttpConnection connection) throws IOException
    {
        long declared = connection.getLength();
        InputStream in = connection.openInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte chunk[] = new byte[1024];
        try
        {
            // getLength returns -1 when the length is unknown, which keeps the loop going until
            // read reports end of stream.
            while (declared < 0 || out.size() < declared)
            {
                int want = chunk.length;
                // Limits the last read to the bytes still expected so nothing past the declared
                // length is consumed.
                if (declared >= 0 && declared - out.size() < want)
                    want = (int)(declared - out.size());
                int read = in.read(chunk, 0, want);
                if (read < 0)
                    break;
                out.write(chunk, 0, read);
            }
        }
        finally
        {
            // Stream and connection are closed on every path, including when a read throws.
            in.close();
            connection.close();
        }
        // A body that ended before its declared length is reported as an EOFException rather than
        // returned short.
        if (declared >= 0 && out.size() < declared)
            throw new EOFException();
        return out.toByteArray();
    }

    /**
     * Draws the text four times one pixel off in each direction in the shadow color, then once on
     * top, giving a one-pixel outline.
     */
    private void drawShadowText(Graphics graphics, String s, int x, int y, int anchor)
    {
        graphics.setFont(plainFont);
        graphics.setColor(shadowColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    private void drawBackground(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 3 is HCENTER plus VCENTER, so the theme picture is centered on the screen.
        graphics.drawImage(themeStrip, screenWidth / 2, screenHeight / 2, 3);
    }

    /**
     * Fills the header with one gradient line per row and draws the title, centered when it fits
     * and as a marquee when it is wider than the screen.
     */
    private void drawHeader(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int index = 0; index < headerHeight; index++)
        {
            graphics.setColor(headerGradient[index]);
            graphics.drawLine(0, index, screenWidth, index);
        }

        int textWidth;
        // The width is measured with whatever font the Graphics currently has, while the text
        // itself is drawn with plainFont.
        if ((textWidth = graphics.getFont().stringWidth(titleText)) > screenWidth)
        {
            // Titles wider than the screen scroll horizontally with a pause at each end
            int extra = textWidth - screenWidth;
            // For a title 300 pixels wide on a 240-pixel screen, extra is 60: after 10 paused
            // frames the title moves 2 pixels per frame until titleScrollX reaches 62, pauses 10
            // more frames, then jumps back to 0.
            if (titleScrollX > extra)
            {
                if (pauseTicks > 0)
                    pauseTicks--;
                else
                {
                    pauseTicks = 10;
                    pauseTicksB = 10;
                    titleScrollX = 0;
                }
            }
            else if (pauseTicksB > 0)
                pauseTicksB--;
            else
                titleScrollX += scrollAmount;
            // Anchor 0 means top-left, so a negative x slides the start of the title off the left
            // edge.
            drawShadowText(graphics, titleText, 0 - titleScrollX, 2, 0);
        }
        else
            drawShadowText(graphics, titleText, screenWidth / 2, 2, 17);
    }

    /**
     * Draws the footer gradient, the two soft-key labels and a clock; anchor 40 is RIGHT plus
     * BOTTOM and 36 is LEFT plus BOTTOM.
     */
    private void drawFooter(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int index = 0; index < footerHeight; index++)
        {
            graphics.setColor(footerGradient[index]);
            graphics.drawLine(0, screenHeight - footerHeight + index, screenWidth, screenHeight - footerHeight + index);
        }

        drawShadowText(graphics, rightSoftText, screenWidth - 3, screenHeight - 2, 40);
        drawShadowText(graphics, leftSoftText, 3, screenHeight - 2, 36);
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(new Date(System.currentTimeMillis()));
        // Minutes below 10 get a leading zero but hours do not, so 9:05 shows as "9:05" and 14:30
        // as "14:30".
        String timeString = calendar.get(Calendar.HOUR_OF_DAY) + (calendar.get(Calendar.MINUTE) < 10 ? ":0" : ":") + calendar.get(Calendar.MINUTE);
        int x = screenWidth / 2;
        int y = screenHeight - 2;
        // The clock draws its own outline because drawShadowText always switches to plainFont;
        // anchor 33 is HCENTER plus BOTTOM.
        graphics.setFont(timeFont);
        graphics.setColor(clockShadowColor);
        graphics.drawString(timeString, x - 1, y, 33);
        graphics.drawString(timeString, x, y - 1, 33);
        graphics.drawString(timeString, x + 1, y, 33);
        graphics.drawString(timeString, x, y + 1, 33);
        graphics.setColor(clockColor);
        graphics.drawString(timeString, x, y, 33);
    }

    /**
     * Fills the inside of the rectangle and draws the four borders without their corner pixels,
     * giving slightly rounded corners.
     */
    private void drawFramedRect(Graphics graphics, int x, int y, int x2, int y2, int fillColor, int borderColor)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(fillColor);
        // For x 5 and x2 235 the fill spans 6 to 234, exactly the pixels inside the border
        // columns.
        graphics.fillRect(x + 1, y + 1, x2 - x - 1, y2 - y - 1);
        graphics.setColor(borderColor);
        graphics.drawLine(x + 1, y, x2 - 1, y);
        graphics.drawLine(x + 1, y2, x2 - 1, y2);
        graphics.drawLine(x, y + 1, x, y2 - 1);
        graphics.drawLine(x2, y + 1, x2, y2 - 1);
    }

    /**
     * Draws the scrollable text page: inline images, the two scroll arrows, the visible text lines
     * and inline text boxes, all shifted by textOffset.
     */
    private void drawScrollArea(Graphics graphics, boolean canScrollUp, boolean canScrollDown, int textOffset)
    {
        // An item is drawn when its top or bottom lies inside the visible window from -textOffset
        // to -textOffset + contentHeight, or when it spans the whole window.
        for (int index = 0; index < inlineImages.length; index++)
            if (inlineImages[index].y > -textOffset && inlineImages[index].y < -textOffset + contentHeight
                    || inlineImages[index].yEnd > -textOffset && inlineImages[index].yEnd < -textOffset + contentHeight
                    || inlineImages[index].y < -textOffset && inlineImages[index].yEnd > -textOffset + contentHeight)
                graphics.drawImage(inlineImages[index].image, screenWidth / 2, inlineImages[index].y + headerHeight + 4 + textOffset, 17);

        if (canScrollUp)
            graphics.setColor(arrowColorOn);
        else
            graphics.setColor(arrowColorOff);
        // Up arrow just below the header at the right edge, lit only when the page can scroll up.
        graphics.fillTriangle(screenWidth - 10, headerHeight + 5, screenWidth - 5, headerHeight, screenWidth - 1, headerHeight + 5);
        // During auto-scroll the down arrow takes its own color whether or not more text remains.
        if (autoScroll)
            graphics.setColor(arrowColorAutoScroll);
        else
        if (canScrollDown)
            graphics.setColor(arrowColorOn);
        else
            graphics.setColor(arrowColorOff);
        graphics.fillTriangle(screenWidth - 10, screenHeight - footerHeight - 5, screenWidth - 5, screenHeight - footerHeight - 1, screenWidth - 1, screenHeight - footerHeight - 5);
        // Text is clipped to a 4-pixel margin on each side; anything overflowing into the footer
        // is painted over when paint draws the footer last.
        graphics.setClip(4, headerHeight, screenWidth - 8, screenHeight - footerHeight);
        int y = headerHeight + 4 + textOffset;
        graphics.setColor(bodyTextColor);
        graphics.setFont(textFont);
        int lineHeight = textFont.getHeight() + 2;
        int firstLine;
        // Only lines near the window are drawn. With lineHeight 14, headerHeight 18 and textOffset
        // -100, y is -78, firstLine is 5, and a contentHeight of 200 gives lastLine 5 + 14 + 2 =
        // 21.
        int lastLine = (firstLine = Math.max(-y / lineHeight, 0)) + contentHeight / lineHeight + 2;
        for (int index = firstLine; index < textLineCount && index <= lastLine; index++)
            graphics.drawString(textLines[index], 6, y + index * lineHeight, 0);

        for (int index = 0; index < inlineLists.length; index++)
            if (inlineLists[index].y > -textOffset && inlineLists[index].y < -textOffset + contentHeight
                    || inlineLists[index].yEnd > -textOffset && inlineLists[index].yEnd < -textOffset + contentHeight
                    || inlineLists[index].y < -textOffset && inlineLists[index].yEnd > -textOffset + contentHeight)
            {
                // Align 0 draws from x 6 with anchor 20 (LEFT plus TOP), 1 centers with anchor 17,
                // and 2 right-aligns at screenWidth - 6 with anchor 24 (RIGHT plus TOP).
                switch (inlineLists[index].align)
                {
                case 0:
                    drawLines(graphics, inlineLists[index].font, inlineLists[index].color, inlineLists[index].lines, 6,
                              headerHeight + 4 + textOffset + inlineLists[index].y, 20);
                    break;
                case 1:
                    drawLines(graphics, inlineLists[index].font, inlineLists[index].color, inlineLists[index].lines, screenWidth / 2,
                              headerHeight + 4 + textOffset + inlineLists[index].y, 17);
                    break;
                case 2:
                    drawLines(graphics, inlineLists[index].font, inlineLists[index].color, inlineLists[index].lines, screenWidth - 6,
                              headerHeight + 4 + textOffset + inlineLists[index].y, 24);
                    break;
                default:
                    break;
                }
            }
    }

    /**
     * Restarts the news marquee from the left with full pauses; called whenever the news selection
     * changes.
     */
    private void resetScroll()
    {
        newsScrollX = 0;
        newsPauseA = 10;
        newsPauseB = 10;
    }

    /**
     * Draws stripeCount bands of the current height, then shrinks them by stripeStep; once the
     * height drops to zero or below nothing is filled, so the covered picture is fully revealed.
     */
    private void drawStripesOut(Graphics graphics)
    {
        graphics.setColor(stripeColor);
        for (int index = 0; index < stripeCount; index++)
            graphics.fillRect(0, stripeHeightOut * index, screenWidth, stripeHeight);

        // On a 320-pixel screen each band starts 32 pixels high and vanishes after 16 frames at 2
        // pixels per frame.
        stripeHeight -= stripeStep;
    }

    private void initStripesOut()
    {
        stripeHeightOut = screenHeight / stripeCount;
        stripeHeight = stripeHeightOut;
    }

    /**
     * Draws the bands at their current height and grows them by stripeStep, stopping at the full
     * band height so the screen ends fully covered.
     */
    private void drawStripesIn(Graphics graphics)
    {
        graphics.setColor(stripeColor);
        for (int index = 0; index < stripeCount; index++)
            graphics.fillRect(0, stripeHeightIn * index, screenWidth, stripeCurrent);

        stripeCurrent += stripeStep;
        if (stripeCurrent > stripeHeightIn)
            stripeCurrent = stripeHeightIn;
    }

    private void initStripesIn()
    {
        stripeHeightIn = screenHeight / stripeCount;
        stripeCurrent = 0;
    }

    /**
     * Clears the screen, then draws and updates the screen named by screenState; input is handled
     * after drawing, so its effect appears on the next frame.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The splash shows three logos for splashDuration ms each; the last second of each phase
        // covers the logo with growing stripes, and the next phase starts by shrinking them away.
        if (screenState.equals("Splash"))
        {
            if (System.currentTimeMillis() - splashStartTime < splashDuration)
            {
                rightSoftText = leftSoftText = "";
                graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
                // With the default duration of 3000 the covering stripes start after 2000 ms.
                if (System.currentTimeMillis() - splashStartTime > splashDuration - 1000)
                {
                    if (splashInitA)
                    {
                        splashInitA = false;
                        initStripesIn();
                    }
                    drawStripesIn(graphics);
                }
            }
            else
            if (System.currentTimeMillis() - splashStartTime < splashDuration << 1)
            {
                // Shift binds tighter than the comparison, so this phase runs while elapsed time
                // is below twice splashDuration; its first frame resets the closing stripes to
                // full height and re-arms splashInitA so its own covering stripes can start.
                if (splashInitB)
                {
                    splashInitB = false;
                    splashInitA = true;
                    initStripesOut();
                }
                rightSoftText = leftSoftText = "";
                graphics.drawImage(logoImage2, screenWidth / 2, screenHeight / 2, 3);
                if (System.currentTimeMillis() - splashStartTime > (splashDuration << 1) - 1000)
                {
                    if (splashInitA)
                    {
                        splashInitA = false;
                        initStripesIn();
                    }
                    drawStripesIn(graphics);
                }
            }
            else
            if (System.currentTimeMillis() - splashStartTime < splashDuration * 3)
            {
                if (splashInitC)
                {
                    splashInitC = false;
                    splashInitA = true;
                    initStripesOut();
                }
                rightSoftText = leftSoftText = "";
                graphics.drawImage(logoImage3, screenWidth / 2, screenHeight / 2, 3);
                if (System.currentTimeMillis() - splashStartTime > splashDuration * 3 - 1000)
                {
                    if (splashInitA)
                    {
                        splashInitA = false;
                        initStripesIn();
                    }
                    drawStripesIn(graphics);
                }
            }
            else
            {
                // After the third phase the stripes are reset to full height so the main menu is
                // revealed by the same shrinking effect.
                initStripesOut();
                screenState = "MainMenu";
            }
            // Runs every splash frame; before the first initStripesOut the height field is 0 and
            // only decreases, so nothing is drawn in phase one.
            drawStripesOut(graphics);
        }
        else
        if (screenState.equals("MainMenu"))
        {
            titleText = mainTitle;
            rightSoftText = "Выбор";
            leftSoftText = "Выход";
            drawBackground(graphics);
            graphics.setFont(mediumFont);
            int size = mainMenuItems.length;
            // When all rows fit from a quarter of the screen height the menu is pinned there;
            // otherwise the loops below move it by whole rows.
            if (screenHeight / 4 + size * (mediumFont.getHeight() + 2) <= headerHeight + contentHeight)
                mainMenuTop = screenHeight / 4;
            else
            {
                // With rows 16 pixels high, mainMenuTop 0, contentHeight 100 and menuSel 7, the
                // first loop tests 0 + 8 + 112 = 120, then 104, then 88, stopping at mainMenuTop
                // -32; the second loop pulls the list down only when the selected row would sit
                // above the header.
                for (; mainMenuTop + (mediumFont.getHeight() + 2) / 2 + menuSel * (mediumFont.getHeight() + 2) > contentHeight; mainMenuTop -= mediumFont.getHeight() + 2);
                for (; mainMenuTop - (mediumFont.getHeight() + 2) + menuSel * (mediumFont.getHeight() + 2) < headerHeight; mainMenuTop += mediumFont.getHeight() + 2);
            }
            for (int index = 0; index < size; index++)
            {
                // menuSel is 1-based, so row index menuSel - 1 is the highlighted one.
                if (index == menuSel - 1)
                {
                    drawFramedRect(graphics, 5, mainMenuTop + index * (mediumFont.getHeight() + 2), screenWidth - 5, mainMenuTop + index * (mediumFont.getHeight() + 2) + mediumFont.getHeight() + 1, frameFillColor, frameBorderColor);
                    graphics.setColor(selectedColor);
                    if (centeredText)
                        graphics.drawString(mainMenuItems[index], screenWidth / 2, mainMenuTop + 1 + index * (mediumFont.getHeight() + 2), 17);
                    else
                        graphics.drawString(mainMenuItems[index], 10, mainMenuTop + 1 + index * (mediumFont.getHeight() + 2), 20);
                }
                else
                {
                    graphics.setColor(itemColor);
                    if (centeredText)
                        graphics.drawString(mainMenuItems[index], screenWidth / 2, mainMenuTop + 1 + index * (mediumFont.getHeight() + 2), 17);
                    else
                        graphics.drawString(mainMenuItems[index], 10, mainMenuTop + 1 + index * (mediumFont.getHeight() + 2), 20);
                }
            }

            // Keeps shrinking the stripes left from the splash so the menu is uncovered over the
            // first frames.
            drawStripesOut(graphics);
            if (downPressed)
            {
                menuSel++;
                if (menuSel >= size + 1)
                    menuSel = 1;
                downPressed = false;
            }
            if (upPressed)
            {
                menuSel--;
                if (menuSel <= 0)
                    menuSel = size;
                upPressed = false;
            }
            if (selectPressed || confirmPressed)
            {
                selectPressed = confirmPressed = false;
                // Items 1 to 4 open the alphabet, news, help and about screens; item 5 passes null
                // to the display's setCurrent; item 6 ends the render loop.
                switch (menuSel)
                {
                case 1:
                    screenState = "alphMenu";
                    break;
                case 2:
                    screenState = "NewsMenu";
                    // needsRedraw makes the news screen check its data and start a download if
                    // none is loaded.
                    needsRedraw = true;
                    // Clearing the flag allows the news screen to start a fresh fetch even if an
                    // earlier one never reported back.
                    if (loadingRequested)
                        loadingRequested = false;
                    break;
                case 3:
                    screenState = "Help";
                    needsRedraw = true;
                    break;
                case 4:
                    screenState = "About";
                    needsRedraw = true;
                    break;
                case 5:
                    main.display.setCurrent(null);
                    break;
                case 6:
                    // Stopping the loop makes run() return from its while loop and call exitApp.
                    running = false;
                    break;
                default:
                    break;
                }
            }
            // Back on the main menu also ends the application; the flag is not cleared because the
            // render loop stops.
            if (backPressed)
                running = false;
        }
        else
        if (screenState.equals("alphMenu"))
        {
            titleText = mainMenuItems[0];
            rightSoftText = "Выбор";
            leftSoftText = "Назад";
            drawBackground(graphics);
            drawHeader(graphics);
            graphics.setFont(mediumFont);
            graphics.setClip(0, headerHeight, screenWidth, contentHeight);
            // Cells are 27 pixels apart and column 0 lies at the right edge of the grid image,
            // which is why the left key below increases the column.
            graphics.drawImage(frameImage, screenWidth / 2 + alphabetImage.getWidth() / 2 - 7 - alphabetCol * 27 - 13, screenHeight / 2 - alphabetImage.getHeight() / 2 + 52 + alphabetRow * 27 + 13, 3);
            graphics.drawImage(alphabetImage, screenWidth / 2, screenHeight / 2, 3);
            // Rows wrap between 0 and 4 and columns between 0 and 5, matching a 6 by 5 grid.
            if (downPressed)
            {
                alphabetRow++;
                if (alphabetRow >= 5)
                    alphabetRow = 0;
                downPressed = false;
            }
            if (upPressed)
            {
                alphabetRow--;
                if (alphabetRow < 0)
                    alphabetRow = 4;
                upPressed = false;
            }
            if (leftPressed)
            {
                alphabetCol++;
                if (alphabetCol >= 6)
                    alphabetCol = 0;
                leftPressed = false;
            }
            if (rightPressed)
            {
                alphabetCol--;
                if (alphabetCol < 0)
                    alphabetCol = 5;
                rightPressed = false;
            }
            if (selectPressed || confirmPressed)
            {
                selectPressed = confirmPressed = false;
                screenState = "LetInfo";
                needsRedraw = true;
                // The cell maps row by row to an alphabet entry, so column 2 of row 1 selects
                // entry 8; the alphabet data needs at least 30 entries for every cell to work.
                alphSelected = alphabetCol + alphabetRow * 6;
            }
            if (backPressed)
            {
                backPressed = false;
                screenState = "MainMenu";
                menuSel = 1;
            }
        }
        else
        if (screenState.equals("LetInfo"))
        {
            leftSoftText = "Назад";
            // The letter title and its wrapped text are built once per letter, not on every frame.
            if (needsRedraw)
            {
                titleText = alphLetters[alphSelected];
                layoutText(alphDescs[alphSelected], screenWidth - 20, textFont);
                needsRedraw = false;
            }
            // The right soft key shows the melody title only when the letter text contains melody
            // tags.
            rightSoftText = hasMelodies ? melodyTitle : "";
            drawBackground(graphics);
            boolean canScrollDown = true;
            boolean canScrollUp = true;
            if (scrollOffset >= 0)
                canScrollUp = false;
            // The page can scroll until the last line is three quarters of a screen from the top:
            // with 20 lines of 14 pixels and contentHeight 200 the limit is -266 + 150 = -116.
            if (scrollOffset < -(textLineCount - 1) * (textFont.getHeight() + 2) + contentHeight * 3 / 4)
            {
                canScrollDown = false;
                autoScroll = false;
            }
            drawScrollArea(graphics, canScrollUp, canScrollDown, scrollOffset);
            if (backPressed)
            {
                backPressed = false;
                scrollOffset = 0;
                autoScroll = false;
                titleScrollX = 0;
                // Leaving a letter page releases any melody player it started.
                releasePlayer();
                screenState = "alphMenu";
                titleText = mainMenuItems[0];
            }
            if (confirmPressed && hasMelodies)
            {
                confirmPressed = false;
                autoScroll = false;
                previousScreen = screenState;
                screenState = "MelMenu";
            }
            // During auto-scroll up and down change the speed level, one step per press because
            // the flag is cleared; otherwise a held key keeps scrolling by scrollStep every frame.
            if (downPressed)
                if (autoScroll)
                {
                    downPressed = false;
                    scrollSpeedLevel++;
                    if (scrollSpeedLevel >= scrollSteps.length)
                        scrollSpeedLevel = scrollSteps.length - 1;
                }
                else
                if (canScrollDown)
                    scrollOffset -= scrollStep;
            if (upPressed)
                if (autoScroll)
                {
                    upPressed = false;
                    scrollSpeedLevel--;
                    if (scrollSpeedLevel < 0)
                        scrollSpeedLevel = 0;
                }
                else
                if (canScrollUp)
                    scrollOffset += scrollStep;
            // Left and right step to the previous or next letter, wrapping around, and restart at
            // the top with auto-scroll off.
            if (leftPressed)
            {
                autoScroll = false;
                scrollOffset = 0;
                alphSelected--;
                if (alphSelected < 0)
                    alphSelected = alphLetters.length - 1;
                leftPressed = false;
                needsRedraw = true;
            }
            if (rightPressed)
            {
                autoScroll = false;
                scrollOffset = 0;
                alphSelected++;
                if (alphSelected >= alphLetters.length)
                    alphSelected = 0;
                rightPressed = false;
                needsRedraw = true;
            }
            // Auto-scroll moves at most once per frame, so the effective speed also depends on
            // frameDelay.
            if (autoScroll && canScrollDown && System.currentTimeMillis() - lastScrollTime > scrollDelays[scrollSpeedLevel])
            {
                lastScrollTime = System.currentTimeMillis();
                scrollOffset -= scrollSteps[scrollSpeedLevel];
            }
        }
        else
        if (screenState.equals("MelMenu"))
        {
            titleText = melodyTitle;
            leftSoftText = "Назад";
            // The right soft key toggles between the data file's play and stop labels.
            rightSoftText = playing ? stopLabel : playLabel;
            drawBackground(graphics);
            drawHeader(graphics);
            graphics.setFont(mediumFont);
            graphics.setClip(0, headerHeight, screenWidth, contentHeight);
            int size;
            // A short list is centered on the screen; a long one scrolls through the row-shifting
            // loops below.
            if ((size = melodyItems.length) * (mediumFont.getHeight() + 2) <= contentHeight)
                melodyTop = (screenHeight - size * (mediumFont.getHeight() + 2)) / 2;
            else
            {
                for (; melodyTop + (mediumFont.getHeight() + 2) / 2 + melSel * (mediumFont.getHeight() + 2) > contentHeight; melodyTop -= mediumFont.getHeight() + 2);
                for (; melodyTop - (mediumFont.getHeight() + 2) / 2 + melSel * (mediumFont.getHeight() + 2) < headerHeight; melodyTop += mediumFont.getHeight() + 2);
            }
            for (int index = 0; index < size; index++)
            {
                if (index == melSel)
                {
                    drawFramedRect(graphics, 5, melodyTop + index * (mediumFont.getHeight() + 2), screenWidth - 5, melodyTop + index * (mediumFont.getHeight() + 2) + mediumFont.getHeight() + 1, frameFillColor, frameBorderColor);
                    graphics.setColor(selectedColor);
                    if (centeredText)
                        graphics.drawString(melodyItems[index], screenWidth / 2, melodyTop + 1 + index * (mediumFont.getHeight() + 2), 17);
                    else
                        graphics.drawString(melodyItems[index], 10, melodyTop + 1 + index * (mediumFont.getHeight() + 2), 20);
                }
                else
                {
                    graphics.setColor(itemColor);
                    if (centeredText)
                        graphics.drawString(melodyItems[index], screenWidth / 2, melodyTop + 1 + index * (mediumFont.getHeight() + 2), 17);
                    else
                        graphics.drawString(melodyItems[index], 10, melodyTop + 1 + index * (mediumFont.getHeight() + 2), 20);
                }
            }

            // Changing the selection while playing stops the current melody and starts the new one
            // at once.
            if (downPressed)
            {
                downPressed = false;
                melSel++;
                if (melSel >= size)
                    melSel = 0;
                if (playing)
                {
                    pausePlayer();
                    playDuration = melodyDurations[melSel];
                    playSound(melodyUrls[melSel]);
                    startPlayer();
                }
            }
            if (upPressed)
            {
                upPressed = false;
                melSel--;
                if (melSel < 0)
                    melSel = size - 1;
                if (playing)
                {
                    pausePlayer();
                    playDuration = melodyDurations[melSel];
                    playSound(melodyUrls[melSel]);
                    startPlayer();
                }
            }
            // Select toggles playback of the highlighted melody, loading it again each time it
            // starts.
            if (selectPressed || confirmPressed)
            {
                selectPressed = confirmPressed = false;
                if (playing)
                    pausePlayer();
                else
                {
                    playDuration = melodyDurations[melSel];
                    playSound(melodyUrls[melSel]);
                    startPlayer();
                }
            }
            if (backPressed)
            {
                backPressed = false;
                // Back stops and releases the player and returns to the page that opened the
                // melody list.
                pausePlayer();
                releasePlayer();
                screenState = previousScreen;
                melSel = melodyTop = 0;
            }
        }
        else
        if (screenState.equals("About"))
        {
            titleText = mainMenuItems[3];
            leftSoftText = "Назад";
            if (needsRedraw)
            {
                // About text is wrapped 14 pixels narrower than the screen, while the other pages
                // use 20.
                layoutText(aboutText, screenWidth - 14, textFont);
                if (hasLinks)
                    rightSoftText = "Ссылки";
                else
                    rightSoftText = "";
                needsRedraw = false;
            }
            drawBackground(graphics);
            graphics.setFont(plainFont);
            boolean canScrollDown = true;
            boolean canScrollUp = true;
            if (backPressed)
            {
                backPressed = false;
                screenState = "MainMenu";
                // Returning with menuSel 4 keeps the About item highlighted in the main menu.
                menuSel = 4;
                scrollOffset = 0;
            }
            // Links come from the last layoutText call, so they belong to the page on screen.
            if (confirmPressed && hasLinks)
            {
                confirmPressed = false;
                previousScreen = screenState;
                menuSel = 0;
                screenState = "LinkMenu";
                scrollOffset = 0;
            }
            // Back and link handling run before these bounds, so a screen change still draws this
            // page once more with the old offset.
            if (scrollOffset >= 0)
                canScrollUp = false;
            if (scrollOffset < -(textLineCount - 1) * (textFont.getHeight() + 2) + contentHeight * 3 / 4)
                canScrollDown = false;
            if (downPressed && canScrollDown)
                scrollOffset -= scrollStep;
            if (upPressed && canScrollUp)
                scrollOffset += scrollStep;
            drawScrollArea(graphics, canScrollUp, canScrollDown, scrollOffset);
        }
        else
        if (screenState.equals("Help"))
        {
            titleText = mainMenuItems[2];
            leftSoftText = "Назад";
            if (needsRedraw)
            {
                layoutText(helpText, screenWidth - 20, textFont);
                if (hasLinks)
                    rightSoftText = "Ссылки";
                else
                    rightSoftText = "";
                needsRedraw = false;
            }
            drawBackground(graphics);
            graphics.setFont(plainFont);
            boolean canScrollDown = true;
            boolean canScrollUp = true;
            if (backPressed)
            {
                backPressed = false;
                screenState = "MainMenu";
                // Returning with menuSel 3 keeps the Help item highlighted.
                menuSel = 3;
                scrollOffset = 0;
            }
            if (confirmPressed && hasLinks)
            {
                confirmPressed = false;
                previousScreen = screenState;
                menuSel = 0;
                screenState = "LinkMenu";
                scrollOffset = 0;
            }
            if (scrollOffset >= 0)
                canScrollUp = false;
            if (scrollOffset < -(textLineCount - 1) * (textFont.getHeight() + 2) + contentHeight * 3 / 4)
                canScrollDown = false;
            if (downPressed && canScrollDown)
                scrollOffset -= scrollStep;
            if (upPressed && canScrollUp)
                scrollOffset += scrollStep;
            drawScrollArea(graphics, canScrollUp, canScrollDown, scrollOffset);
        }
        else
        if (screenState.equals("Cheat"))
        {
            leftSoftText = "Назад";
            if (needsRedraw)
            {
                // selectedIndex is 1-based, so entry selectedIndex - 1 of the current cheat lists
                // is shown.
                titleText = cheatTitles[selectedIndex - 1];
                layoutText(cheatTexts[selectedIndex - 1], screenWidth - 20, textFont);
                rightSoftText = cheatHint;
                needsRedraw = false;
            }
            drawBackground(graphics);
            boolean canScrollDown = true;
            boolean canScrollUp = true;
            if (scrollOffset >= 0)
                canScrollUp = false;
            if (scrollOffset < -(textLineCount - 1) * (textFont.getHeight() + 2) + contentHeight * 3 / 4)
            {
                canScrollDown = false;
                autoScroll = false;
            }
            // While editing, an option list is drawn over the page and takes over the keys.
            if (cheatEditing)
            {
                graphics.setFont(mediumFont);
                graphics.setClip(10, headerHeight + 10, screenWidth - 20, contentHeight - 20);
                int optionCount = 5;
                String options[] = cheatOptions;
                if (!hasLinks)
                {
                    // Without links the second option is left out
                    optionCount--;
                    options = new String[4];
                    // Copies options 0, 2, 3 and 4 into slots 0 to 3, leaving out option 1.
                    for (int index = 0; index <= 4; index++)
                        if (index <= 0)
                            options[index] = cheatOptions[index];
                        else if (index > 1)
                            options[index - 1] = cheatOptions[index];

                }
                // The overlay is inset 10 pixels on every side, hence the 20 subtracted from
                // contentHeight.
                if (optionCount * (mediumFont.getHeight() + 2) <= contentHeight - 20)
                    cheatTop = (screenHeight - optionCount * (mediumFont.getHeight() + 2)) / 2;
                else
                {
                    for (; cheatTop + (mediumFont.getHeight() + 2) / 2 + cheatSel * (mediumFont.getHeight() + 2) > contentHeight - 20; cheatTop -= mediumFont.getHeight() + 2);
                    for (; cheatTop - (mediumFont.getHeight() + 2) + cheatSel * (mediumFont.getHeight() + 2) < headerHeight + 10; cheatTop += mediumFont.getHeight() + 2);
                }
                for (int index = 0; index < optionCount; index++)
                {
                    // cheatSel is 1-based like menuSel.
                    if (index == cheatSel - 1)
                    {
                        drawFramedRect(graphics, 15, cheatTop + index * (mediumFont.getHeight() + 2), screenWidth - 15, cheatTop + index * (mediumFont.getHeight() + 2) + mediumFont.getHeight() + 1, frameFillColor, frameBorderColor);
                        graphics.setColor(selectedColor);
                    }
                    else
                        graphics.setColor(itemColor);
                    graphics.drawString(options[index], screenWidth / 2, cheatTop + 1 + index * (mediumFont.getHeight() + 2), 17);
                }

                if (downPressed)
                {
                    cheatSel++;
                    resetScroll();
                    if (cheatSel >= optionCount + 1)
                        cheatSel = 1;
                    downPressed = false;
                }
                if (upPressed)
                {
                    cheatSel--;
                    resetScroll();
                    if (cheatSel <= 0)
                        cheatSel = optionCount;
                    upPressed = false;
                }
                if (backPressed)
                {
                    backPressed = false;
                    cheatEditing = false;
                    rightSoftText = cheatHint;
                }
                // The chosen row is mapped back to the full option list: without links row 2 gives
                // choice 1, which is raised to 2, so the missing option 1 is stepped over; row 1
                // gives choice 0, which only closes the overlay.
                if (confirmPressed || selectPressed)
                {
                    confirmPressed = selectPressed = false;
                    int choice;
                    if ((choice = cheatSel - 1) > 0 && !hasLinks)
                        choice++;
                    // Choice 1 opens the link list, 2 switches to the "Bookmarks" state, 3 returns
                    // to the main menu and 4 passes null to the display's setCurrent.
                    switch (choice)
                    {
                    case 1:
                        autoScroll = false;
                        menuSel = 1;
                        previousScreen = screenState;
                        screenState = "LinkMenu";
                        break;
                    case 2:
                        autoScroll = false;
                        menuSel = 1;
                        screenState = "Bookmarks";
                        break;
                    case 3:
                        autoScroll = false;
                        menuSel = 1;
                        screenState = "MainMenu";
                        break;
                    case 4:
                        autoScroll = false;
                        main.display.setCurrent(null);
                        break;
                    default:
                        break;
                    }
                    // The overlay closes after any choice, including the ones that leave the
                    // screen.
                    cheatEditing = false;
                    rightSoftText = cheatHint;
                }
            }
            else
            {
                drawScrollArea(graphics, canScrollUp, canScrollDown, scrollOffset);
                if (backPressed)
                {
                    backPressed = false;
                    scrollOffset = 0;
                    autoScroll = false;
                    screenState = "List";
                    titleScrollX = 0;
                    menuSel = 0;
                    listCount = listItemsByGroup[-1].length;
                    cheatTitles = listItemsByGroup[-1];
                    cheatTexts = listHintsByGroup[-1];
                    titleText = groupTitles[-1];
                }
                // Confirm opens the overlay with its first row selected.
                if (confirmPressed)
                {
                    confirmPressed = false;
                    cheatSel = 1;
                    cheatEditing = true;
                    rightSoftText = "OK";
                }
                if (downPressed)
                    if (autoScroll)
                    {
                        downPressed = false;
                        scrollSpeedLevel++;
                        if (scrollSpeedLevel >= scrollSteps.length)
                            scrollSpeedLevel = scrollSteps.length - 1;
                    }
                    else
                    if (canScrollDown)
                        scrollOffset -= scrollStep;
                if (upPressed)
                    if (autoScroll)
                    {
                        upPressed = false;
                        scrollSpeedLevel--;
                        if (scrollSpeedLevel < 0)
                            scrollSpeedLevel = 0;
                    }
                    else
                    if (canScrollUp)
                        scrollOffset += scrollStep;
                // Left and right move through the cheat entries, wrapping between 1 and listCount.
                if (leftPressed)
                {
                    autoScroll = false;
                    scrollOffset = 0;
                    selectedIndex--;
                    if (selectedIndex <= 0)
                        selectedIndex = listCount;
                    leftPressed = false;
                    needsRedraw = true;
                }
                if (rightPressed)
                {
                    autoScroll = false;
                    scrollOffset = 0;
                    selectedIndex++;
                    if (selectedIndex >= listCount + 1)
                        selectedIndex = 1;
                    rightPressed = false;
                    needsRedraw = true;
                }
                if (autoScroll && canScrollDown && System.currentTimeMillis() - lastScrollTime > scrollDelays[scrollSpeedLevel])
                {
                    lastScrollTime = System.currentTimeMillis();
                    scrollOffset -= scrollSteps[scrollSpeedLevel];
                }
            }
        }
        else
        if (screenState.equals("NewsMenu"))
        {
            titleText = "Новости";
            leftSoftText = "Назад";
            // The data check runs once per visit; a download thread starts only when no titles are
            // loaded and none is pending.
            if (needsRedraw)
            {
                if (newsTitles != null)
                    rightSoftText = "Выбор";
                else
                {
                    rightSoftText = "";
                    if (loadingRequested == false)
                    {
                        loadingRequested = true;
                        new Thread(this).start();
                    }
                }
                needsRedraw = false;
            }
            drawBackground(graphics);
            drawHeader(graphics);
            graphics.setFont(mediumFont);
            graphics.setClip(0, headerHeight, screenWidth, contentHeight);
            // itemCount stays 0 while loading, so the navigation below keeps newsSel at 1.
            int itemCount = 0;
            if (newsTitles != null)
            {
                if ((itemCount = newsTitles.length) * (mediumFont.getHeight() + 2) <= contentHeight)
                    listTop = (screenHeight - itemCount * (mediumFont.getHeight() + 2)) / 2;
                else
                {
                    for (; listTop + (mediumFont.getHeight() + 2) / 2 + newsSel * (mediumFont.getHeight() + 2) > contentHeight; listTop -= mediumFont.getHeight() + 2);
                    for (; listTop - (mediumFont.getHeight() + 2) + newsSel * (mediumFont.getHeight() + 2) < headerHeight; listTop += mediumFont.getHeight() + 2);
                }
                for (int index = 0; index < itemCount; index++)
                {
                    // newsSel is 1-based.
                    if (index == newsSel - 1)
                    {
                        drawFramedRect(graphics, 5, listTop + index * (mediumFont.getHeight() + 2), screenWidth - 5, listTop + index * (mediumFont.getHeight() + 2) + mediumFont.getHeight() + 1, frameFillColor, frameBorderColor);
                        int textWidth;
                        // A selected title wider than the screen scrolls 1 pixel per frame, using
                        // the same pause scheme as the header marquee.
                        if ((textWidth = graphics.getFont().stringWidth(newsTitles[index])) > screenWidth)
                        {
                            int extra = textWidth - screenWidth;
                            if (newsScrollX > extra)
                            {
                                if (newsPauseA > 0)
                                    newsPauseA--;
                                else
                                {
                                    newsPauseA = 10;
                                    newsPauseB = 10;
                                    newsScrollX = 0;
                                }
                            }
                            else if (newsPauseB > 0)
                                newsPauseB--;
                            else
                                newsScrollX++;
                            graphics.setColor(selectedColor);
                            graphics.drawString(newsTitles[index], 0 - newsScrollX, listTop + 1 + index * (mediumFont.getHeight() + 2), 0);
                        }
                        else
                        {
                            graphics.setColor(selectedColor);
                            if (centeredText)
                                graphics.drawString(newsTitles[index], screenWidth / 2, listTop + 1 + index * (mediumFont.getHeight() + 2), 17);
                            else
                                graphics.drawString(newsTitles[index], 10, listTop + 1 + index * (mediumFont.getHeight() + 2), 20);
                        }
                    }
                    else
                    {
                        int textWidth = graphics.getFont().stringWidth(newsTitles[index]);
                        graphics.setColor(itemColor);
                        // Unselected titles are centered only when they fit with a 10-pixel
                        // margin; longer ones start at x 10 and run off the right edge.
                        if (centeredText && textWidth < screenWidth - 10)
                            graphics.drawString(newsTitles[index], screenWidth / 2, listTop + 1 + index * (mediumFont.getHeight() + 2), 17);
                        else
                            graphics.drawString(newsTitles[index], 10, listTop + 1 + index * (mediumFont.getHeight() + 2), 20);
                    }
                }

            }
            else
                graphics.drawString("Загрузка..", screenWidth / 2, screenHeight / 2, 17);
            if (downPressed)
            {
                newsSel++;
                resetScroll();
                if (newsSel >= itemCount + 1)
                    newsSel = 1;
                downPressed = false;
            }
            if (upPressed)
            {
                newsSel--;
                resetScroll();
                // Math.max keeps the selection at 1 rather than 0 when the list is empty.
                if (newsSel <= 0)
                    newsSel = Math.max(itemCount, 1);
                upPressed = false;
            }
            // Opening a news entry drops the old article list so that the sub-menu downloads the
            // list for this entry.
            if ((selectPressed || confirmPressed) && newsTitles != null)
            {
                selectPressed = confirmPressed = false;
                resetScroll();
                newsSubTitles = null;
                newsSubSel = 1;
                needsRedraw = true;
                screenState = "NewsSubMenu";
            }
            if (backPressed)
            {
                backPressed = false;
                menuSel = 1;
                screenState = "MainMenu";
            }
        }
        else
        if (screenState.equals("NewsSubMenu"))
        {
            // The header shows the title of the news entry that was opened.
            titleText = newsTitles[newsSel - 1];
            leftSoftText = "Назад";
            // run() picks the article-list request because newsTitles is already loaded, and it
            // builds the file name from newsSel as it is when the thread runs.
            if (needsRedraw)
            {
                if (newsSubTitles != null)
                    rightSoftText = "Выбор";
                else
                {
                    rightSoftText = "";
                    if (loadingRequested == false)
                    {
                        loadingRequested = true;
                        new Thread(this).start();
                    }
                }
                needsRedraw = false;
            }
            drawBackground(graphics);
            drawHeader(graphics);
            graphics.setFont(mediumFont);
            graphics.setClip(0, headerHeight, screenWidth, contentHeight);
            int itemCount = 0;
            if (newsSubTitles != null)
            {
                if ((itemCount = newsSubTitles.length) * (mediumFont.getHeight() + 2) <= contentHeight)
                    listTop = (screenHeight - itemCount * (mediumFont.getHeight() + 2)) / 2;
                else
                {
                    for (; listTop + (mediumFont.getHeight() + 2) / 2 + newsSubSel * (mediumFont.getHeight() + 2) > contentHeight; listTop -= mediumFont.getHeight() + 2);
                    for (; listTop - (mediumFont.getHeight() + 2) + newsSubSel * (mediumFont.getHeight() + 2) < headerHeight; listTop += mediumFont.getHeight() + 2);
                }
                for (int index = 0; index < itemCount; index++)
                {
                    if (index == newsSubSel - 1)
                    {
                        drawFramedRect(graphics, 5, listTop + index * (mediumFont.getHeight() + 2), screenWidth - 5, listTop + index * (mediumFont.getHeight() + 2) + mediumFont.getHeight() + 1, frameFillColor, frameBorderColor);
                        int textWidth;
                        if ((textWidth = graphics.getFont().stringWidth(newsSubTitles[index])) > screenWidth)
                        {
                            int extra = textWidth - screenWidth;
                            if (newsScrollX > extra)
                            {
                                if (newsPauseA > 0)
                                    newsPauseA--;
                                else
                                {
                                    newsPauseA = 10;
                                    newsPauseB = 10;
                                    newsScrollX = 0;
                                }
                            }
                            else if (newsPauseB > 0)
                                newsPauseB--;
                            else
                                newsScrollX++;
                            graphics.setColor(selectedColor);
                            graphics.drawString(newsSubTitles[index], 0 - newsScrollX, listTop + 1 + index * (mediumFont.getHeight() + 2), 0);
                        }
                        else
                        {
                            graphics.setColor(selectedColor);
                            if (centeredText)
                                graphics.drawString(newsSubTitles[index], screenWidth / 2, listTop + 1 + index * (mediumFont.getHeight() + 2), 17);
                            else
                                graphics.drawString(newsSubTitles[index], 10, listTop + 1 + index * (mediumFont.getHeight() + 2), 20);
                        }
                    }
                    else
                    {
                        int textWidth = graphics.getFont().stringWidth(newsSubTitles[index]);
                        graphics.setColor(itemColor);
                        if (centeredText && textWidth < screenWidth - 10)
                            graphics.drawString(newsSubTitles[index], screenWidth / 2, listTop + 1 + index * (mediumFont.getHeight() + 2), 17);
                        else
                            graphics.drawString(newsSubTitles[index], 10, listTop + 1 + index * (mediumFont.getHeight() + 2), 20);
                    }
                }

            }
            else
                graphics.drawString("Загрузка..", screenWidth / 2, screenHeight / 2, 17);
            if (downPressed)
            {
                newsSubSel++;
                resetScroll();
                if (newsSubSel >= itemCount + 1)
                    newsSubSel = 1;
                downPressed = false;
            }
            if (upPressed)
            {
                newsSubSel--;
                resetScroll();
                if (newsSubSel <= 0)
                    newsSubSel = Math.max(itemCount, 1);
                upPressed = false;
            }
            // Opening an article only switches screens; its text is already in newsTexts from the
            // list download.
            if ((selectPressed || confirmPressed) && newsSubTitles != null)
            {
                selectPressed = confirmPressed = false;
                needsRedraw = true;
                screenState = "NewsText";
            }
            if (backPressed)
            {
                backPressed = false;
                // Going back keeps the article list, but reopening a news entry clears it and
                // downloads it again.
                resetScroll();
                screenState = "NewsMenu";
            }
        }
        else
        if (screenState.equals("NewsText"))
        {
            leftSoftText = "Назад";
            if (needsRedraw)
            {
                // newsSubSel is 1-based and indexes both sub-titles and texts, which run() fills
                // together.
                titleText = newsSubTitles[newsSubSel - 1];
                layoutText(newsTexts[newsSubSel - 1], screenWidth - 20, textFont);
                if (hasLinks)
                    rightSoftText = "Ссылки";
                else
                    rightSoftText = "";
                needsRedraw = false;
            }
            drawBackground(graphics);
            boolean canScrollDown = true;
            boolean canScrollUp = true;
            if (scrollOffset >= 0)
                canScrollUp = false;
            if (scrollOffset < -(textLineCount - 1) * (textFont.getHeight() + 2) + contentHeight * 3 / 4)
            {
                canScrollDown = false;
                autoScroll = false;
            }
            drawScrollArea(graphics, canScrollUp, canScrollDown, scrollOffset);
            if (backPressed)
            {
                backPressed = false;
                scrollOffset = 0;
                autoScroll = false;
                screenState = "NewsSubMenu";
                titleScrollX = 0;
                // needsRedraw lets the article list refresh its soft-key label on return.
                needsRedraw = true;
            }
            if (confirmPressed && hasLinks)
            {
                confirmPressed = false;
                autoScroll = false;
                menuSel = 0;
                previousScreen = screenState;
                menuSel = 0;
                screenState = "LinkMenu";
            }
            if (downPressed)
                if (autoScroll)
                {
                    downPressed = false;
                    scrollSpeedLevel++;
                    if (scrollSpeedLevel >= scrollSteps.length)
                        scrollSpeedLevel = scrollSteps.length - 1;
                }
                else
                if (canScrollDown)
                    scrollOffset -= scrollStep;
            if (upPressed)
                if (autoScroll)
                {
                    upPressed = false;
                    scrollSpeedLevel--;
                    if (scrollSpeedLevel < 0)
                        scrollSpeedLevel = 0;
                }
                else
                if (canScrollUp)
                    scrollOffset += scrollStep;
            // Left and right step through the articles of this news entry, wrapping between 1 and
            // the number of texts.
            if (leftPressed)
            {
                autoScroll = false;
                scrollOffset = 0;
                newsSubSel--;
                if (newsSubSel <= 0)
                    newsSubSel = newsTexts.length;
                leftPressed = false;
                needsRedraw = true;
            }
            if (rightPressed)
            {
                autoScroll = false;
                scrollOffset = 0;
                newsSubSel++;
                if (newsSubSel > newsTexts.length)
                    newsSubSel = 1;
                rightPressed = false;
                needsRedraw = true;
            }
            if (autoScroll && canScrollDown && System.currentTimeMillis() - lastScrollTime > scrollDelays[scrollSpeedLevel])
            {
                lastScrollTime = System.currentTimeMillis();
                scrollOffset -= scrollSteps[scrollSpeedLevel];
            }
        }
        else
        if (screenState.equals("LinkMenu"))
        {
            // The list shows the labels found by the last layoutText call and opens the matching
            // entry of linkTargets.
            titleText = "Ссылки";
            rightSoftText = "Выбор";
            leftSoftText = "Назад";
            drawBackground(graphics);
            drawHeader(graphics);
            graphics.setFont(mediumFont);
            graphics.setClip(0, headerHeight, screenWidth, contentHeight);
            int size;
            // A short list is centered; a long one scrolls through the row-shifting loops below.
            if ((size = linkLabels.length) * (mediumFont.getHeight() + 2) <= contentHeight)
                linkTop = (screenHeight - size * (mediumFont.getHeight() + 2)) / 2;
            else
            {
                for (; linkTop + (mediumFont.getHeight() + 2) / 2 + linkSel * (mediumFont.getHeight() + 2) > contentHeight; linkTop -= mediumFont.getHeight() + 2);
                for (; linkTop - (mediumFont.getHeight() + 2) / 2 + linkSel * (mediumFont.getHeight() + 2) < headerHeight; linkTop += mediumFont.getHeight() + 2);
            }
            for (int index = 0; index < size; index++)
            {
                if (index == linkSel)
                {
                    drawFramedRect(graphics, 5, linkTop + index * (mediumFont.getHeight() + 2), screenWidth - 5, linkTop + index * (mediumFont.getHeight() + 2) + mediumFont.getHeight() + 1, frameFillColor, frameBorderColor);
                    graphics.setColor(selectedColor);
                    if (centeredText)
                        graphics.drawString(linkLabels[index], screenWidth / 2, linkTop + 1 + index * (mediumFont.getHeight() + 2), 17);
                    else
                        graphics.drawString(linkLabels[index], 10, linkTop + 1 + index * (mediumFont.getHeight() + 2), 20);
                }
                else
                {
                    graphics.setColor(itemColor);
                    if (centeredText)
                        graphics.drawString(linkLabels[index], screenWidth / 2, linkTop + 1 + index * (mediumFont.getHeight() + 2), 17);
                    else
                        graphics.drawString(linkLabels[index], 10, linkTop + 1 + index * (mediumFont.getHeight() + 2), 20);
                }
            }

            if (downPressed)
            {
                linkSel++;
                if (linkSel >= size)
                    linkSel = 0;
                downPressed = false;
            }
            if (upPressed)
            {
                linkSel--;
                if (linkSel < 0)
                    linkSel = size - 1;
                upPressed = false;
            }
            // Opening a link stays on this screen, so further links can be opened in turn.
            if (selectPressed || confirmPressed)
            {
                selectPressed = confirmPressed = false;
                openUrl(linkTargets[linkSel]);
            }
            if (backPressed)
            {
                backPressed = false;
                screenState = previousScreen;
                // Both the selection and the list position reset, so the next link list starts at
                // its first entry.
                linkSel = linkTop = 0;
            }
        }
        // Header and footer are drawn last on every screen except "Splash" and "No", so they cover
        // any content that spills into their areas.
        if (!screenState.equals("Splash") && !screenState.equals("No"))
        {
            drawHeader(graphics);
            drawFooter(graphics);
        }
    }

    /**
     * Wraps text to lineWidth in the given font and turns inline tags into sprites, boxes, links
     * and melodies, then replaces the shared text, image, box, link and melody arrays with the
     * results. Each pass of the outer loop emits one line, plus blank lines reserved below an
     * image or box.
     */
    private void layoutText(String text, int lineWidth, Font font)
    {
        String remaining = text;
        Vector wrapped = new Vector();
        Vector inlineImages = new Vector();
        Vector inlineLists = new Vector();
        Vector linkTargets = new Vector();
        Vector linkLabels = new Vector();
        hasLinks = false;
        Vector audioNames = new Vector();
        Vector audioUrls = new Vector();
        Vector audioDurations = new Vector();
        hasMelodies = false;
        // Inline tags: <^image>, <@ align color(6 hex) font(5 chars) text>, <$target>label>, <%file>title>durationMs>
        while (remaining.length() > 0)
        {
            int breakIndex;
            // The break falls at the first character that makes the line too wide, or at a '~',
            // which forces a line break; if no break is found the whole remainder becomes one
            // line.
            for (breakIndex = 0; breakIndex < remaining.length(); breakIndex++)
                if (font.stringWidth(remaining.substring(0, breakIndex + 1)) > lineWidth)
                {
                    int lastSpace;
                    // Backs up to just after the last space, so "hello world" that overflows at
                    // "r" breaks before "world"; a space at index 0 or none at all keeps the hard
                    // break.
                    for (lastSpace = breakIndex; lastSpace > 1 && remaining.charAt(lastSpace - 1) != ' '; lastSpace--);
                    if (lastSpace > 1)
                        breakIndex = lastSpace;
                    break;
                }
                else if (remaining.charAt(breakIndex) == '~')
                    break;

            // tagLength counts tag characters to cut from the end of the line, and extraLines
            // counts blank lines to reserve below it.
            int tagLength = 0;
            int extraLines = 0;
            // Once a tag is found breakIndex moves to just past its closing '>', which also ends
            // this loop, so each emitted line holds at most one tag and any text after it goes to
            // the next line.
            for (int index = 0; index < breakIndex; index++)
            {
                try
                {
                    // Each tag is parsed inside its own try; a missing closing '>' makes charAt
                    // run past the end, and the catch drops the rest of that tag.
                    if (remaining.charAt(index) == '<' && remaining.charAt(index + 1) == '^')
                    {
                        char c = '\0';
                        index += 2;
                        String imageName = "";
                        for (c = remaining.charAt(index); c != '>'; c = remaining.charAt(index))
                        {
                            imageName += c;
                            index++;
                        }

                        breakIndex = index + 1;
                        tagLength = 3 + imageName.length();
                        Image img = loadImage(imageName);
                        // The image is placed at the top of the line after the current one,
                        // measured in text line heights from the page top.
                        inlineImages.addElement(new ImageSprite(midlet, img, (font.getHeight() + 2) * (wrapped.size() + 1), img.getHeight()));
                        // Reserves enough blank lines to cover the image: a 40-pixel image with
                        // 14-pixel lines reserves 40 / 14 + 1 = 3 lines.
                        extraLines = img.getHeight() / (font.getHeight() + 2) + 1;
                    }
                }
                catch (Exception e) { }
                try
                {
                    if (remaining.charAt(index) == '<' && remaining.charAt(index + 1) == '@')
                    {
                        char c = '\0';
                        int boxAlign;

                        // The character after '@' picks center with 'c' or right with 'r';
                        // anything else aligns left.
                        switch (remaining.charAt(index + 2))
                        {
                        case 'c':
                            boxAlign = 1;
                            break;
                        case 'r':
                            boxAlign = 2;
                            break;
                        default:
                            boxAlign = 0;
                            break;
                        }
                        index += 3;
                        int boxColor = 0;
                        try
                        {
                            // The color is six hexadecimal digits; an unparsable value leaves it
                            // 0.
                            boxColor = Integer.parseInt(remaining.substring(index, index + 6), 16);
                        }
                        catch (Exception e1) { }

                        index += 6;
                        Font boxFont = parseFont(remaining.substring(index, index + 5));
                        index += 5;
                        String boxText = "";
                        for (c = remaining.charAt(index); c != '>'; c = remaining.charAt(index))
                        {
                            boxText += c;
                            index++;
                        }

                        breakIndex = index + 1;
                        // 15 covers '<', '@', the align character, six color digits, five font
                        // characters and the closing '>'.
                        tagLength = 15 + boxText.length();
                        String boxLines[] = wrapLines(boxText, lineWidth, boxFont);
                        inlineLists.addElement(new MenuBox(midlet, boxLines, boxFont, boxColor, (font.getHeight() + 2) * (wrapped.size() + 1), boxAlign));
                        // Reserved lines are the box's height in its own font divided by the body
                        // line height, plus one.
                        extraLines = (boxFont.getHeight() + 2) * boxLines.length / (font.getHeight() + 2) + 1;
                    }
                }
                catch (Exception e) { }
                try
                {
                    if (remaining.charAt(index) == '<' && remaining.charAt(index + 1) == '$')
                    {
                        char c = '\0';
                        index += 2;
                        String linkTarget = "";
                        for (c = remaining.charAt(index); c != '>'; c = remaining.charAt(index))
                        {
                            linkTarget += c;
                            index++;
                        }

                        linkTargets.addElement(linkTarget);
                        // Link tags reserve no blank lines; tagLength ends as 4 plus the target
                        // and label lengths, one for each character of the tag.
                        tagLength = 3 + linkTarget.length();
                        String linkLabel = "";
                        index++;
                        for (c = remaining.charAt(index); c != '>'; c = remaining.charAt(index))
                        {
                            linkLabel += c;
                            index++;
                        }

                        linkLabels.addElement(linkLabel);
                        breakIndex = index + 1;
                        tagLength += 1 + linkLabel.length();
                    }
                }
                catch (Exception e) { }
                try
                {
                    if (remaining.charAt(index) == '<' && remaining.charAt(index + 1) == '%')
                    {
                        char c = '\0';
                        index += 2;
                        String audioUrl = "";
                        for (c = remaining.charAt(index); c != '>'; c = remaining.charAt(index))
                        {
                            audioUrl += c;
                            index++;
                        }

                        audioUrls.addElement(audioUrl);
                        // Melody tags carry a file name, a title and a duration in ms; tagLength
                        // ends as 5 plus the three part lengths.
                        tagLength = 3 + audioUrl.length();
                        String audioName = "";
                        index++;
                        for (c = remaining.charAt(index); c != '>'; c = remaining.charAt(index))
                        {
                            audioName += c;
                            index++;
                        }

                        audioNames.addElement(audioName);
                        tagLength += 1 + audioName.length();
                        String audioDuration = "";
                        index++;
                        for (c = remaining.charAt(index); c != '>'; c = remaining.charAt(index))
                        {
                            audioDuration += c;
                            index++;
                        }

                        audioDurations.addElement(new Integer(Integer.parseInt(audioDuration)));
                        breakIndex = index + 1;
                        tagLength += 1 + audioDuration.length();
                    }
                }
                catch (Exception e) { }
            }

            // The tag is taken to end the line, so only the text before it is kept: "ab<^x.png>cd"
            // gives breakIndex 10 and tagLength 8, so the line is "ab" and "cd" starts the next
            // line.
            String cleaned = remaining.substring(0, breakIndex - tagLength);
            // A '~' that caused the break is removed so it does not start the next line; two in a
            // row give an empty line.
            if ((remaining = remaining.substring(breakIndex)).length() > 0 && remaining.charAt(0) == '~')
                remaining = remaining.substring(1);
            wrapped.addElement(cleaned);
            for (int position = extraLines; position > 0; position--)
                wrapped.addElement("");

        }

        // All arrays are rebuilt from this text alone, so links and melodies from an earlier page
        // are gone.
        textLines = new String[wrapped.size()];
        textLineCount = wrapped.size();
        wrapped.copyInto(textLines);
        this.inlineImages = new ImageSprite[inlineImages.size()];
        inlineImages.copyInto(this.inlineImages);
        this.inlineLists = new MenuBox[inlineLists.size()];
        inlineLists.copyInto(this.inlineLists);
        this.linkLabels = new String[linkLabels.size()];
        linkLabels.copyInto(this.linkLabels);
        this.linkTargets = new String[linkTargets.size()];
        linkTargets.copyInto(this.linkTargets);
        if (linkLabels.size() > 0)
            hasLinks = true;
        this.melodyItems = new String[audioNames.size()];
        audioNames.copyInto(this.melodyItems);
        melodyUrls = new String[audioUrls.size()];
        audioUrls.copyInto(melodyUrls);
        melodyDurations = new int[audioUrls.size()];
        for (int index = 0; index < melodyDurations.length; index++)
            melodyDurations[index] = ((Integer)audioDurations.elementAt(index)).intValue();

        if (audioNames.size() > 0)
            hasMelodies = true;
    }

    /**
     * Wraps plain text with the same width and '~' rules as layoutText but without tags; used for
     * the text inside inline boxes.
     */
    private static String[] wrapLines(String text, int lineWidth, Font font)
    {
        String remaining = text;
        Vector lines = new Vector();
        String cleaned = null;
        int breakIndex;
        // Each pass appends the line cut in that pass, so the loop ends once the remainder is
        // empty.
        for (; remaining.length() > 0; lines.addElement(cleaned))
        {
            int index;
            for (index = 0; index < remaining.length(); index++)
                if (font.stringWidth(remaining.substring(0, index + 1)) > lineWidth)
                {
                    int lastSpace;
                    for (lastSpace = index; lastSpace > 1 && remaining.charAt(lastSpace - 1) != ' '; lastSpace--);
                    if (lastSpace > 1)
                        index = lastSpace;
                    break;
                }
                else if (remaining.charAt(index) == '~')
                    break;

            breakIndex = index;
            cleaned = remaining.substring(0, breakIndex);
            if ((remaining = remaining.substring(breakIndex)).length() > 0 && remaining.charAt(0) == '~')
                remaining = remaining.substring(1);
        }

        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void openUrl(String url)
    {
        if (!url.toLowerCase().startsWith("http://"))
            url = "http://" + url;
        try
        {
            // A failed platform request is ignored and the link list stays open.
            main.platformRequest(url);
        }
        catch (Exception e) { }
    }

    /**
     * Returns an image from an http source or from resourcePak1; on any failure it falls back to
     * "no.png" in pak1 and then to a blank 1 by 1 image.
     */
    private Image loadImage(String source)
    {
        if (source.startsWith("http"))
        {
            HttpConnection httpConn = null;
            InputStream imageStream = null;
            Image result;
            try
            {
                httpConn = (HttpConnection)Connector.open(source);
                imageStream = httpConn.openInputStream();
                result = Image.createImage(imageStream);
                imageStream.close();
                httpConn.close();
                return result;
            }
            catch (Exception e)
            {
                // Both the stream and the connection are closed if they were opened before the
                // failure.
                try
                {
                    if (imageStream != null)
                        imageStream.close();
                    if (httpConn != null)
                        httpConn.close();
                }
                catch (Exception e1) { }
                try
                {
                    result = Image.createImage(resourcePak1.openStream("no.png"));
                    return result;
                }
                catch (Exception e1)
                {
                    result = Image.createImage(1, 1);
                }
                return result;
            }
        }
        try
        {
            return Image.createImage(resourcePak1.openStream(source));
        }
        catch (Exception e)
        {
            try
            {
                return Image.createImage(resourcePak1.openStream("no.png"));
            }
            catch (Exception e1)
            {
                return Image.createImage(1, 1);
            }
        }
    }

    /**
     * Draws each line below the previous one, 2 pixels apart plus the font height, all with the
     * same x and anchor.
     */
    private static void drawLines(Graphics graphics, Font font, int color, String lines[], int x, int y, int anchor)
    {
        graphics.setColor(color);
        graphics.setFont(font);
        int lineHeight = font.getHeight() + 2;
        for (int index = 0; index < lines.length; index++)
            graphics.drawString(lines[index], x, y + index * lineHeight, anchor);

    }

    /**
     * Sets the flag that paint reads on its next frame; some digit keys also move the text page
     * directly on the three reading screens.
     */
    public final void keyPressed(int keyCode)
    {
        switch (keyCode)
        {
        // Codes -11, -6 and '*' all act as back; -7 and '#' act as confirm.
        case -11:
            backPressed = true;
            break;

        case -7:
            confirmPressed = true;
            break;

        case -6:
            backPressed = true;
            break;

        case 42: // '*'
            backPressed = true;
            break;

        case 35: // '#'
            confirmPressed = true;
            break;

        case 49: // '1'
            // '1' jumps to the top of the page.
            if (screenState.equals("NewsText") || screenState.equals("LetInfo") || screenState.equals("Cheat") && !cheatEditing)
                scrollOffset = 0;
            break;

        case 55: // '7'
            if (screenState.equals("NewsText") || screenState.equals("LetInfo") || screenState.equals("Cheat") && !cheatEditing)
            {
                // '7' steps down by twice scrollStep until the offset passes the scroll limit,
                // landing just past the bottom bound.
                for (; scrollOffset >= -(textLineCount - 1) * (textFont.getHeight() + 2) + contentHeight * 3 / 4; scrollOffset -= scrollStep << 1);
            }
            break;

        case 57: // '9'
            if (screenState.equals("NewsText") || screenState.equals("LetInfo") || screenState.equals("Cheat") && !cheatEditing)
            {
                // '9' pages down by up to one screen less a line; with contentHeight 200 and
                // 14-pixel lines that is 13 lines, stopping early before it would pass the scroll
                // limit.
                int lines = contentHeight / (textFont.getHeight() + 2) - 1;
                do
                {
                    if (scrollOffset - (textFont.getHeight() + 2) < -(textLineCount - 1) * (textFont.getHeight() + 2) + contentHeight * 3 / 4)
                        break;
                    scrollOffset -= textFont.getHeight() + 2;
                    if (--lines <= 0)
                        break;
                } while (true);
            }
            break;

        case 51: // '3'
            if (screenState.equals("NewsText") || screenState.equals("LetInfo") || screenState.equals("Cheat") && !cheatEditing)
            {
                // '3' pages up the same way; from offset -30 with 14-pixel lines it moves to -16
                // and -2, then stops because another step would pass 0.
                int lines = contentHeight / (textFont.getHeight() + 2) - 1;
                do
                {
                    if (scrollOffset + (textFont.getHeight() + 2) >= 0)
                        break;
                    scrollOffset += textFont.getHeight() + 2;
                    if (--lines <= 0)
                        break;
                } while (true);
                // Stopping before the full page means the top is near, so the offset snaps to
                // exactly 0; in the example above it goes from -2 to 0.
                if (lines > 0)
                    scrollOffset = 0;
            }
            break;

        case -5:
        case 53: // '5'
            selectPressed = true;
            // On the reading screens the select key also turns auto-scroll on or off.
            if (screenState.equals("NewsText") || screenState.equals("LetInfo") || screenState.equals("Cheat") && !cheatEditing)
                autoScroll = !autoScroll;
            break;

        case -2:
        case 56: // '8'
            downPressed = true;
            if (screenState.equals("List"))
                selectedIndex++;
            break;

        case -1:
        case 50: // '2'
            upPressed = true;
            if (screenState.equals("List"))
                selectedIndex--;
            break;

        case -3:
        case 52: // '4'
            leftPressed = true;
            break;

        case -4:
        case 54: // '6'
            rightPressed = true;
            break;

        default:
            break;
        }
    }

    /**
     * Clears the flag for the released key, which stops the continuous scrolling a held up or down
     * key causes on the reading screens.
     */
    public final void keyReleased(int keyCode)
    {
        switch (keyCode)
        {
        default:
            break;

        case -7:
            confirmPressed = false;
            break;

        case -6:
            backPressed = false;
            break;

        case 42: // '*'
            backPressed = false;
            break;

        case 35: // '#'
            confirmPressed = false;
            break;

        case -5:
        case 53: // '5'
            selectPressed = false;
            break;

        case -3:
        case 52: // '4'
            leftPressed = false;
            break;

        case -4:
        case 54: // '6'
            rightPressed = false;
            break;

        case -2:
        case 56: // '8'
            downPressed = false;
            break;

        case -1:
        case 50: // '2'
            upPressed = false;
            break;
        }
    }

    // Five letter code: size, face, then up to three style letters
    private static Font parseFont(String code)
    {
        // Size and face stay 0 for an unknown letter, which are the MIDP values for medium size
        // and system face; style starts plain.
        int size = 0;
        int face = 0;
        int style = 0;
        int pos = 0;
        switch (code.charAt(pos))
        {
        case 'б':
            size = Font.SIZE_LARGE;
            break;
        case 'м':
            size = Font.SIZE_SMALL;
            break;
        }
        pos++;
        switch (code.charAt(pos))
        {
        case 'м':
            face = Font.FACE_MONOSPACE;
            break;
        case 'п':
            face = Font.FACE_PROPORTIONAL;
            break;
        }
        pos++;
        int limit = 0;
        // Reads exactly three style letters after the size and face letters, so the code must be
        // five characters long; each recognised letter adds one style bit.
        for (limit = 0; limit < 3; pos++)
        {
            switch (code.charAt(pos))
            {
            case 'ж':
                style |= Font.STYLE_BOLD;
                break;
            case 'п':
                style |= Font.STYLE_UNDERLINED;
                break;
            case 'к':
                style |= Font.STYLE_ITALIC;
                break;
            }
            limit++;
        }

        return Font.getFont(face, style, size);
    }

    /**
     * Reads one data file from pak0: an int count followed by UTF strings, with the file type
     * choosing how they are used. Any failure is ignored and leaves the fields as they were.
     */
    private void loadData(String resourceName, int type)
    {
        try
        {
            DataInputStream stream = resourcePak0.openStream(resourceName);
            groupCount = stream.readInt();
            switch (type)
            {
            case 0:
                // Type 0 holds count - 1 menu pairs, keeping the second string of each, then a
                // final pair whose second string is the main title.
                mainMenuItems = new String[groupCount - 1];
                for (int index = 0; index < groupCount - 1; index++)
                {
                    stream.readUTF();
                    mainMenuItems[index] = stream.readUTF();
                }

                stream.readUTF();
                mainTitle = stream.readUTF();
                break;
            // Type 2 ignores the count and reads a fixed sequence of nine strings: two skipped
            // labels, about and help text, news file extension, news base URL, play and stop
            // labels, and the melody title.
            case 2:
                stream.readUTF();
                aboutText = stream.readUTF();
                stream.readUTF();
                helpText = stream.readUTF();
                fileExt = stream.readUTF();
                baseUrl = stream.readUTF();
                playLabel = stream.readUTF();
                stopLabel = stream.readUTF();
                melodyTitle = stream.readUTF();
                break;
            // Type 1 reads only the group titles and allocates the per-group list arrays without
            // filling them.
            case 1:
                groupTitles = new String[groupCount];
                listItemsByGroup = new String[groupCount][];
                listHintsByGroup = new String[groupCount][];
                for (int index = 0; index < groupCount; index++)
                {
                    stream.readUTF();
                    groupTitles[index] = stream.readUTF();
                }

                break;
            case 3:
                cheatOptions = new String[groupCount];
                for (int index = 0; index < groupCount; index++)
                {
                    // Type 3 overwrites cheatHint on each pair, so the first string of the last
                    // pair is the one kept.
                    cheatHint = stream.readUTF();
                    cheatOptions[index] = stream.readUTF();
                }

                break;
            }
            stream.close();
        }
        catch (Exception e) { }
    }

    /**
     * Reads the "alph" file from pak1 as an int count followed by letter and description pairs; a
     * failure leaves both arrays null.
     */
    private void loadAlphabet()
    {
        try
        {
            DataInputStream stream = resourcePak1.openStream("alph");
            int count = stream.readInt();
            alphLetters = new String[count];
            alphDescs = new String[count];
            for (int index = 0; index < count; index++)
            {
                alphLetters[index] = stream.readUTF();
                alphDescs[index] = stream.readUTF();
            }

            stream.close();
        }
        catch (Exception e) { }
    }

    /**
     * When a melody ends it stays marked as playing and a TickTask is scheduled after playDuration
     * ms, the gap taken from the melody tag; the timer is kept so stopTimer can cancel it.
     */
    public final void playerUpdate(Player pl, String action, Object data)
    {
        if (action.equals("endOfMedia"))
        {
            playing = true;
            timerTask = new TickTask(this);
            timer = new Timer();
            timer.schedule(timerTask, playDuration);
        }
    }

    /**
     * Cancels a pending repeat; playing is cleared only when a timer existed.
     */
    private void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
            playing = false;
        }
    }

    /**
     * Starts the player only in the PREFETCHED state, which is also the state a player returns to
     * after reaching the end of its media.
     */
    private void startPlayer()
    {
        try
        {
            if (player != null && player.getState() == Player.PREFETCHED)
            {
                player.start();
                playing = true;
            }
        }
        catch (Exception e) { }
    }

    /**
     * Cancels any pending repeat first, then stops the player if it is running.
     */
    private void pausePlayer()
    {
        try
        {
            stopTimer();
            if (player != null && player.getState() == Player.STARTED)
            {
                player.stop();
                playing = false;
            }
        }
        catch (Exception e) { }
    }

    /**
     * Loads a melody from pak1 and prepares it; the content type comes from the file ending, and
     * other endings pass null.
     */
    private void playSound(String sound)
    {
        try
        {
            String contentType = null;
            if (sound.endsWith("amr"))
                contentType = "audio/amr";
            else  if (sound.endsWith("wav"))
                contentType = "audio/x-wav";
            else  if (sound.endsWith("mp3"))
                contentType = "audio/mpeg";
            // The previous player is released first so only one player holds audio resources.
            releasePlayer();
            player = Manager.createPlayer(resourcePak1.openStream(sound), contentType);
            player.addPlayerListener(this);
            // Realizing and prefetching here puts the player in the state that startPlayer
            // requires.
            player.realize();
            player.prefetch();
        }
        catch (Exception e) { }
    }

    /**
     * Stops, deallocates and closes the player, then drops it; does nothing when no player exists.
     */
    private void releasePlayer()
    {
        if (player == null)
            return;
        try
        {
            stopTimer();
            if (player.getState() == Player.STARTED)
                player.stop();
            if (player.getState() == Player.PREFETCHED)
                player.deallocate();
            player.close();
            player = null;
        }
        catch (Exception e) { }
    }

    /**
     * Static entry that starts the given canvas's player through the private startPlayer.
     */
    static void resumePlayback(MenuCanvas menu)
    {
        menu.startPlayer();
    }

}
