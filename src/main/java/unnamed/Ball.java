/*
 * Simulates the ball in field coordinates. While stopped it rides above the Bite; one of two
 * inputs launches it, and from then on each update moves it by velocity times dt. After each move,
 * resolveCollisions checks the field walls, the Bite and up to four neighbouring bricks taken from
 * GameEngine, triggers those bricks, and reflects or re-aims the velocity. Launches and bite
 * bounces split a total speed between the two axes, while wall and brick bounces only flip signs.
 * The caller reads the lost flag, position, angle and figure, and sets the color and visibility.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

public class Ball
{
    public Figure figure;           // текущая фигура
    /**
     * Index 0 is red, 1 blue and 2 purple, which is the index setColor takes; blue is selected by
     * default.
     */
    private final Figure[] colorFigures = new Figure[3];// массив возможных фигур (по одной на цвет)
    /**
     * Within this class only the launch in update changes it, and only to MOVE.
     */
    public int state;
    public final static int STOP = 0;       // состояния
    public final static int MOVE = 1;

    private float x, y, z;          // позиция
    public float velocityX, velocityY;    // скорость по x и y
    private Bite bite;
    /**
     * Set when the ball passes below the Bite while moving downward; nothing in this class clears
     * it.
     */
    public boolean lost;
    private GameCanvas input;
    private GameEngine stage;

    private boolean visible;    // видимый/невидимый
    /**
     * Grows by dt only in MOVE and drives getAngle.
     */
    private int elapsed;        // время в полете

    public Ball(GameEngine stage, GameCanvas input, Bite bite)
    {
        this.input = input;
        this.stage = stage;
        this.bite = bite;

        figure = null;
        state = STOP;

        x = this.bite.getX();
        // The same offset above the Bite is recomputed in the STOP branch of update, so the two
        // formulas must stay in sync.
        y = this.bite.getY() + Config.biteHalfHeight + Config.ballHeight * 2;
        z = this.bite.getZ();

        velocityX = velocityY = 0;
        lost = false;

        Texture texture = stage.getItemsTexture();

        try
        {
            // If one load throws, the later entries are not loaded and stay null.
            colorFigures[0] = new Figure("/" + Config.ballFile + "_red.mbac");
            colorFigures[0].setTexture(texture);

            colorFigures[1] = new Figure("/" + Config.ballFile + "_blue.mbac");
            colorFigures[1].setTexture(texture);

            colorFigures[2] = new Figure("/" + Config.ballFile + "_purple.mbac");
            colorFigures[2].setTexture(texture);
        } catch (Exception e)
        {
            Log.log("error loading ball colors! - " + e);
        }

        figure = colorFigures[1];
    }

    public void update(long dt)
    {
        float nvx, nvy;

        switch (state)
        {
            case STOP:
                // While stopped the ball is pinned to the Bite every update, so it follows the
                // Bite's movement until launch.
                setPosition(bite.getX(), bite.getY() + Config.biteHalfHeight + Config.ballHeight * 2, bite.getZ());
                if (input.isJustPressed(4) || input.isJustPressed(8))
                {
                    // The speed is split so that |vx| + |vy| equals ballSpeed, almost all of it on
                    // y; for example, ballSpeed 0.64 gives vx 0.01 and vy 0.63.
                    velocityX = Config.ballSpeed / 64.0f;
                    velocityY = Config.ballSpeed - velocityX;

                    // The launch goes left or right at random, depending on what randomBelow(2)
                    // returns.
                    if (GameEngine.randomBelow(2) == 1)
                    {
                        velocityX *= -1;
                    }
                    setState(MOVE);
                }
                break;

            case MOVE:
                // The step is velocity per time unit times the elapsed dt, so the movement does
                // not depend on the frame rate.
                nvx = (velocityX * dt);
                nvy = (velocityY * dt);

                // An active accelerator alone doubles the step and a slow bonus alone halves it. With both
                // active, the step stays normal.
                if (stage.accelerateCount > 0)
                {
                    if (stage.slowCount <= 0)
                    {
                        nvx *= 2;
                        nvy *= 2;
                    }
                }
                else
                {
                    if (stage.slowCount > 0)
                    {
                        nvx /= 2;
                        nvy /= 2;
                    }
                }

                // The ball moves first, and resolveCollisions then checks the new position and may
                // clamp it back against a wall or the Bite.
                x += nvx;
                y += nvy;

                resolveCollisions();

                elapsed += dt;

                break;
        }
    }

    /**
     * Slot 0 probes left, 1 right, 2 the far (+y) side and 3 the near (−y) side. Only the sides
     * the velocity points toward are probed, and a zero component probes both sides on that axis.
     * A wall contact sets hit directly, and a brick contact sets it through tryTrigger.
     */
    private void resolveCollisions()
    {
        // массив индексов бриков, окружающих мяч
        int[][] indicies = new int[4][2];    // индексы
        Brick[] brick = new Brick[4];      // бриканы
        boolean[] hit = new boolean[4]; // коллизии

        boolean bitehit = false;
        float biteOffset = 0;

        // Index −1 marks a slot that was not probed or that hit a wall.
        for (int k = 0; k < 4; k++)
        {
            hit[k] = false;
            brick[k] = null;
            indicies[k][0] = -1;
            indicies[k][1] = -1;
        }

        // справа
        if (velocityX >= 0)
        {
            // Clamping onto the wall keeps the ball from going past the wall edge before its
            // velocity is flipped below.
            if (x >= Field.offsetX + Config.fieldWidth - Config.ballHalfWidth)
            {
                hit[1] = true;
                x = Field.offsetX + Config.fieldWidth - Config.ballHalfWidth;
            }
            else
            {
                // The column is taken from the ball's leading edge. For example, with offsetX 0,
                // brickWidth 10 and ballHalfWidth 2, x = 17 gives (17 + 2) / 10 = column 1.
                indicies[1][0] = (int) ((x - Field.offsetX + Config.ballHalfWidth) / Config.brickWidth);
                indicies[1][1] = (int) ((y - Field.offsetY) / Config.brickDepth);
                brick[1] = stage.getBrickAt(indicies[1][0], indicies[1][1]);
            }
        }

        // слева
        if (velocityX <= 0)
        {
            if (x <= Field.offsetX + Config.ballHalfWidth)
            {
                hit[0] = true;
                x = Field.offsetX + Config.ballHalfWidth;
            }
            else
            {
                indicies[0][0] = (int) ((x - Field.offsetX - Config.ballHalfWidth) / Config.brickWidth);
                indicies[0][1] = (int) ((y - Field.offsetY) / Config.brickDepth);
                brick[0] = stage.getBrickAt(indicies[0][0], indicies[0][1]);
            }
        }

        // сверху
        if (velocityY >= 0)
        {
            // The far wall counts as a hit slot just like a brick.
            if (y >= Field.offsetY + Config.fieldDepth - Config.ballHalfDepth)
            {
                hit[2] = true;
                y = Field.offsetY + Config.fieldDepth - Config.ballHalfDepth;
            }
            else
            {
                indicies[2][0] = (int) ((x - Field.offsetX) / Config.brickWidth);
                indicies[2][1] = (int) ((y - Field.offsetY + Config.ballHalfDepth) / Config.brickDepth);
                brick[2] = stage.getBrickAt(indicies[2][0], indicies[2][1]);
            }
        }

        // снизу
        if (velocityY <= 0)
        {
            // Once the ball is below the Bite's near edge it is only marked lost; its velocity and
            // position are left as they are.
            if (y <= bite.getY() - Config.biteHalfDepth - Config.ballHalfDepth)
            {
                lost = true;
            }
            else
            {
                // The ball touches the Bite when its centre lies between the Bite's centre line
                // and its top face plus the ball's half depth, and within the two half widths
                // added together along x.
                if ((y <= bite.getY() + Config.biteHalfDepth + Config.ballHalfDepth) &&
                        (y >= bite.getY()) &&
                        (x >= bite.getX() - Config.biteHalfWidth - Config.ballHalfWidth) &&
                        (x <= bite.getX() + Config.biteHalfWidth + Config.ballHalfWidth))
                {
                    bitehit = true;
                    biteOffset = x - bite.getX();
                    // The ball is snapped onto the Bite's top face so the next step does not count
                    // the same contact again.
                    y = bite.getY() + Config.biteHalfDepth + Config.ballHalfDepth;
                }

                // When the Bite is hit, no brick is checked below, so the Bite bounce takes over
                // from any brick on that side.
                if (!bitehit)
                {
                    indicies[3][0] = (int) ((x - Field.offsetX) / Config.brickWidth);
                    indicies[3][1] = (int) ((y - Field.offsetY - Config.ballHalfDepth) / Config.brickDepth);
                    brick[3] = stage.getBrickAt(indicies[3][0], indicies[3][1]);
                }
            }
        }

        // устранение дублей
        if (Math.abs(velocityY) >= Math.abs(velocityX))
        {
            if (velocityY >= 0)
            {
                if (velocityX >= 0)
                {
                    if (brick[1] == brick[2])
                    {
                        brick[1] = null;
                    }
                }
                else
                {
                    if (brick[0] == brick[2])
                    {
                        brick[0] = null;
                    }
                }
            }
            else
            {
                if (velocityX >= 0)
                {
                    if (brick[1] == brick[3])
                    {
                        brick[1] = null;
                    }
                }
                else
                {
                    if (brick[0] == brick[3])
                    {
                        brick[0] = null;
                    }
                }
            }
        }
        else
        {
            if (velocityX >= 0)
            {
                if (velocityY >= 0)
                {
                    if (brick[2] == brick[1])
                    {
                        brick[2] = null;
                    }
                }
                else
                {
                    if (brick[3] == brick[1])
                    {
                        brick[3] = null;
                    }
                }
            }
            else
            {
                if (velocityY >= 0)
                {
                    if (brick[2] == brick[0])
                    {
                        brick[2] = null;
                    }
                }
                else
                {
                    if (brick[3] == brick[0])
                    {
                        brick[3] = null;
                    }
                }
            }
        }

        Brick temp;
        for (int k = 0; k < 4; k++)
        {
            if (brick[k] != null)
            {
                // tryTrigger runs for every probed brick. An active kicker only decides whether that
                // counts as a bounce, so during it the ball passes through while bricks are still
                // triggered.
                hit[k] = hit[k] || (brick[k].tryTrigger() && stage.kickerCount <= 0);  // если блок отжал триггер и не на ЛЭЙФ то касание

                if (stage.exploserCount > 0)
                {
                    // посылаем запрос на триггер каждому блоку вокруг мяча
                    for (int x = -1; x < 2; x++)
                    {
                        for (int y = -1; y < 2; y++)
                        {
                            temp = stage.walkChain(indicies[k][0] + x, indicies[k][1] + y, 0);
                            if (temp != null)
                            {
                                temp.tryTrigger();
                            }
                        }
                    }
                }
            }
        }

        // если однозначное попадание, то разворот
        // если одновременно в два блока то попадания нет
        if (!hit[0] || !hit[1])
        {
            // Using abs instead of plain negation always points the velocity away from the side
            // that was hit, even if the component had already been reversed.
            if (hit[0])
            {
                velocityX = Math.abs(velocityX);
            }
            if (hit[1])
            {
                velocityX = -1 * Math.abs(velocityX);
            }
        }
        if (!hit[2] || !hit[3])
        {
            if (hit[2])
            {
                velocityY = -1 * Math.abs(velocityY);
            }
            if (hit[3])
            {
                velocityY = Math.abs(velocityY);
            }
        }

        // Keeps the total |vx| + |vy| and re-aims by where the ball struck. The ratio is 0 at the
        // Bite's centre and 1 at its half width, scaled by biteBallSpeedCoef. For example, with
        // speed 1, a strike halfway out and coef 0.8, vx = 0.4 and vy = 0.6, pointing toward the
        // side of the strike.
        if (bitehit)
        {
            velocityY = Math.abs(velocityY);
            float speed = Math.abs(velocityX) + Math.abs(velocityY);
            velocityX = speed * ((Math.abs(biteOffset) / Config.biteHalfWidth) * Config.biteBallSpeedCoef);
            velocityY = speed - velocityX;
            if (biteOffset < 0)
            {
                velocityX = -1 * velocityX;
            }

            bite.onHit();
        }
    }

    public void setPosition(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private void setState(int state)
    {
        this.state = state;
    }

    public void getPosition(float[] v)
    {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    public void show()
    {
        visible = true;
    }

    public void hide()
    {
        visible = false;
    }

    public void setColor(int c)
    {
        // Any index other than 0, 1 or 2 is ignored and the current figure is kept.
        if (c != 0 && c != 2 && c != 1)
        {
            return;
        }
        figure = colorFigures[c];
    }

    public void release()
    {
        for (int k = 0; k < colorFigures.length; k++)
        {
            colorFigures[k] = null;
        }

        figure = null;

        stage = null;
        input = null;
    }

    public Figure getFigure()
    {
        // visible starts false, so the ball draws nothing until show() is called.
        return visible ? figure : null;
    }

    public int getScreenX()
    {
        // Converts field units to the integer units of the 3D library through one shared scale
        // factor.
        return (int) (x * Config.mascotScaleFactor);
    }

    public int getScreenY()
    {
        return (int) (y * Config.mascotScaleFactor);
    }

    public int getScreenZ()
    {
        return (int) (z * Config.mascotScaleFactor);
    }

    public int getAngle()
    {
        // One full turn every 1200 units of elapsed time, wrapped to 0..4095 by the mask; for
        // example, elapsed 600 gives 2048.
        return ((int) ((4096 / 1200f) * elapsed)) & 4095;
    }
}
