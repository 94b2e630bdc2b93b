import javax.microedition.lcdui.Graphics;

/**
 * Objet du jeu (joueur, ennemi, boss, cible) d'un type Tower ; GameScreen les recycle dans un pool
 */
public final class Unit {

    /** evenements differes (GameScreen.logEvent) */
    public static final byte EVENT_REMOVE = 1;
    public static final byte EVENT_FIRE = 2;
    /** animations communes a tous les types */
    public static final int ANIM_IDLE = 0;
    public static final int ANIM_DEATH = 1;
    /** delai entre la visee et le tir (ms) */
    public static final int FIRE_DELAY = 150;

    public int id;
    public Tower type;
    /** 0x80 invulnerable, 0x100 boost, 64 non touchable, 0x800000 mort, 0x10000 a retirer */
    public int flags;
    public short health;
    public int energy;
    public byte cameraWeight;
    public int linkedId;
    public byte linkMode;
    /** temps restant d'une cible chronometree (ms) */
    public int timeLeft;
    /** noeuds {x, y, z, mode} */
    public int[][] path;

    /** position monde (x, y, z) */
    private int[] position = new int[3];
    private int direction;
    /** prochain noeud du trajet */
    private int pathNode;
    /** distance parcourue sur le trajet */
    private int walked;
    /** ligne d'animationFrames en cours, ou -1 */
    private int animation;
    private int animTime;
    private int fireTimer;

    /**
     * reinitialise l'unite du pool
     */
    public final void init(Tower type, int id) {
        this.type = type;
        this.id = id;
        flags = 0;
        cameraWeight = 0;
        linkedId = 0;
        linkMode = 0;
        timeLeft = 0;
        path = null;
        pathNode = 0;
        walked = 0;
        position[0] = position[1] = position[2] = 0;
        GameScreen game = GameScreen.instance;
        // vie pleine : les maxima que les barres du HUD utilisent
        if (type.isPlayer()) {
            // The cast keeps only 16 bits, so the rate results must fit in a short.
            health = (short) game.playerRate(type.baseHealth);
        } else if (type.isBoss()) {
            health = (short) game.bossRate(type.baseHealth);
        } else {
            health = (short) game.unitRate(type.baseHealth);
        }
        // In 16.16 fixed point, 1.0 is 65536.
        energy = maxEnergy();
        // A new unit waits one full weapon interval before its first aim.
        fireTimer = Tower.weaponRates[type.typeId];
        // Clearing the animation first matters because setAnimation changes nothing when the type
        // lacks ANIM_IDLE. Without this, a pooled unit would keep the previous unit's animation
        // row.
        animation = -1;
        setAnimation(ANIM_IDLE);
    }

    /**
     * @return energie pleine (16.16)
     */
    public final int maxEnergy() {
        return GameCanvas.toFixed(1);
    }

    /**
     * @param mode 3 position monde (x, y, z), 5 position ecran (x, y)
     */
    public final void getPosition(int[] out, int mode) {
        if (5 == mode) {
            // Mode 5 writes only out[0] and out[1].
            out[0] = GameScreen.screenXOf(position);
            out[1] = GameScreen.screenYOf(position);
        } else {
            GameCanvas.copyVec(out, position);
        }
    }

    public final void setPosition(int[] source) {
        GameCanvas.copyVec(position, source);
    }

    public final void placeAt(int x, int y, int z) {
        position[0] = x;
        position[1] = y;
        position[2] = z;
    }

    public final void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * debute le trajet depuis son premier noeud
     */
    public final void startPath() {
        // The path needs at least one node. pathNode 1 makes the second node the next target.
        setPosition(path[0]);
        pathNode = 1;
        walked = 0;
    }

    /**
     * @return longueur du trajet des count premiers noeuds
     */
    public final int measurePath(int count) {
        int length = 0;
        // count 0 or 1 gives 0. For nodes (0,0,0), (3,4,0), (3,4,12), measurePath(3) = 5 + 12 =
        // 17.
        for (int i = 1; i < count; i++) {
            length += distance(path[i - 1], path[i]);
        }
        return length;
    }

    /**
     * @return distance parcourue sur le trajet
     */
    public final int pathProgress() {
        return walked;
    }

    private static int distance(int[] from, int[] to) {
        double dx = to[0] - from[0];
        double dy = to[1] - from[1];
        double dz = to[2] - from[2];
        // The distance is truncated toward zero.
        return (int) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private boolean isDead() {
        return 0 != (flags & 0x800000);
    }

    public final void update(int elapsed) {
        if (!isDead()) {
            // A linked unit copies its leader's position and never walks its path. If the leader
            // is gone, it stays where it is.
            if (0 != linkMode) {
                Unit leader = GameScreen.instance.findUnitById(linkedId);
                if (null != leader) {
                    leader.getPosition(position, 3);
                }
            } else if (null != path) {
                // The long product avoids int overflow. At speed 120 and 50 ms the step is 6. The
                // fraction is dropped each call, so speed times elapsed below 1000 moves nothing.
                walk((int) ((long) Tower.speeds[type.typeId] * elapsed / 1000));
            }
            // Type flag 2 marks a timed target. Its time stops at 0 and never goes negative.
            if (0 != (type.flags & 2)) {
                timeLeft = Math.max(0, timeLeft - elapsed);
            }
            aim(elapsed);
        }
        // A dead unit keeps animating so its death animation plays out.
        animate(elapsed);
    }

    private void walk(int step) {
        // Leftover step carries on toward the next node. It is discarded once the last node is
        // reached.
        while (step > 0 && pathNode < path.length) {
            int[] node = path[pathNode];
            int length = distance(position, node);
            // A zero length, the unit already on the node, is handled here, so the division below
            // never divides by zero.
            if (length <= step) {
                // noeud atteint : la distance parcourue est exactement celle du trajet jusqu'ici
                setPosition(node);
                step -= length;
                pathNode++;
                walked = measurePath(pathNode);
            } else {
                for (int i = 0; i < 3; i++) {
                    // Each axis moves step/length of the remaining offset. From (0,0,0) toward
                    // (30,40,0), length 50, a step of 10 lands on (6,8,0).
                    position[i] += (int) ((long) (node[i] - position[i]) * step / length);
                }
                walked += step;
                step = 0;
            }
        }
    }

    private void animate(int elapsed) {
        if (-1 == animation) {
            return;
        }
        byte[] frames = Tower.animationFrames[animation];
        int duration = animDuration();
        animTime += elapsed;
        if (animTime >= duration) {
            // Frame byte 0 loops by wrapping. Bytes 1 and 2 hold at duration - 1 so draw keeps the
            // last frame. An animation needs at least one frame and a nonzero frame time,
            // otherwise the modulo divides by zero.
            if (0 == frames[0]) {
                animTime %= duration;
            } else {
                animTime = duration - 1;
                if (2 == frames[0]) {
                    // The hold repeats every frame, so die is called again and again; its dead
                    // check makes it act only once.
                    die(true);
                }
            }
        }
    }

    private int animDuration() {
        byte[] frames = Tower.animationFrames[animation];
        // For 4 frames at frame time 5, the duration is 4 * 5 * 10 = 200 ms.
        return (frames.length - 2) * frames[1] * 10;
    }

    /**
     * tire sur la cible a portee quand l'arme est prete ; le tir part apres FIRE_DELAY
     */
    private void aim(int elapsed) {
        if (-1 == Tower.weapons[type.typeId]) {
            return;
        }
        // The timer keeps falling below zero while no target is found, so the shot goes off on the
        // first update that finds one.
        fireTimer -= elapsed;
        Unit target;
        if (fireTimer > 0 || null == (target = findTarget())) {
            return;
        }
        fireTimer = Tower.weaponRates[type.typeId];
        // The target goes by id rather than by reference, so handleEvent finds it again after the
        // delay and skips the shot if it is gone.
        GameScreen.instance.logEvent(EVENT_FIRE, this, FIRE_DELAY, target.id, 0, 0);
    }

    /**
     * @return le joueur pour un ennemi, l'ennemi touchable le plus proche pour le joueur, a portee
     */
    private Unit findTarget() {
        GameScreen game = GameScreen.instance;
        int range = Tower.ranges[type.typeId];
        Unit best = null;
        for (int i = 0; i < game.unitCount(); i++) {
            Unit unit = game.unitAt(i);
            // Units whose flags are 0, as a fresh init leaves them, are never chosen. Players only
            // target non-players, and non-players only target players.
            if (unit != this && !unit.isDead() && 0 != unit.flags && 0 == (unit.flags & 64)
                    && type.isPlayer() != unit.type.isPlayer()) {
                int length = distance(position, unit.position);
                if (length <= range) {
                    best = unit;
                    // Shrinking the range keeps the nearest unit so far. On a tie the later unit
                    // wins, because the test is <=.
                    range = length;
                }
            }
        }
        return best;
    }

    public final void draw(Graphics g, byte layer) {
        if (-1 == animation) {
            return;
        }
        byte[] frames = Tower.animationFrames[animation];
        // animate keeps animTime below the animation's duration
        int frame = Tower.spriteFrames[type.typeId] + frames[2 + animTime / (frames[1] * 10)];
        int x = GameScreen.screenXOf(position);
        int y = GameScreen.screenYOf(position);
        GameScreen.instance.queueDraw(g, Tower.spriteSets[type.typeId], frame, x, y, y);
    }

    /**
     * @return le segment from-to traverse la boite de collision (point d'entree dans hit si non null)
     */
    public final boolean hitTest(int[] from, int[] to, int[] hit) {
        int[] box = Tower.hitBoxes[type.typeId];
        int[] size = Tower.hitBoxSizes[type.typeId];
        // Liang-Barsky : intervalle [enter, leave] du segment a l'interieur de la boite
        double enter = 0;
        double leave = 1;
        // Only x and y bound the box; z is used only to interpolate the hit point.
        for (int axis = 0; axis < 2; axis++) {
            double start = from[axis];
            double delta = to[axis] - start;
            double low = position[axis] + box[axis];
            double high = low + size[axis];
            // A segment parallel to this axis misses if it lies outside the slab, and is otherwise
            // not limited by this axis.
            if (0 == delta) {
                if (start < low || start > high) {
                    return false;
                }
                continue;
            }
            double t0 = (low - start) / delta;
            double t1 = (high - start) / delta;
            enter = Math.max(enter, Math.min(t0, t1));
            leave = Math.min(leave, Math.max(t0, t1));
            if (enter > leave) {
                return false;
            }
        }
        if (null != hit) {
            for (int i = 0; i < 3; i++) {
                // If from lies inside the box, enter stays 0 and the hit point is from.
                hit[i] = from[i] + (int) ((to[i] - from[i]) * enter);
            }
        }
        return true;
    }

    /**
     * @param damageType drapeaux du type du tireur (1 : le joueur)
     */
    public final void applyDamage(int damage, int damageType) {
        if (0 != (flags & 0x80) || isDead()) {
            return;
        }
        // Health never goes below 0. Invulnerable and dead units were already skipped above.
        health = (short) Math.max(0, health - damage);
        if (0 == health) {
            die(0 != (damageType & 1));
        }
    }

    public final void knockBack(int angle, int force) {
        if (0 != (flags & 0x80) || isDead()) {
            return;
        }
        // computeVelocity writes shared statics, so they are read right after the call.
        GameCanvas.computeVelocity(angle, force);
        position[0] += GameCanvas.velocityX;
        position[1] += GameCanvas.velocityY;
    }

    /**
     * mort : penalite eventuelle, points pour le joueur, retrait apres l'animation de mort
     */
    private void die(boolean byPlayer) {
        // The guard keeps the penalty, the score and the removal event from happening twice.
        if (isDead()) {
            return;
        }
        flags |= 0x800000;
        GameScreen game = GameScreen.instance;
        game.countPenalty(this);
        if (byPlayer && !type.isPlayer()) {
            game.score += type.baseHealth;
        }
        setAnimation(ANIM_DEATH);
        // Removal waits for the death animation. If the type has none, the current animation stays
        // and its duration is used. The delay is 0 only when the unit has no animation at all.
        game.logEvent(EVENT_REMOVE, this, -1 == animation ? 0 : animDuration(), 0, 0, 0);
    }

    public final void handleEvent(byte event, int arg1, int arg2, int arg3) {
        if (EVENT_REMOVE == event) {
            // This only sets the flag; the unit is not released here.
            flags |= 0x10000;
        } else if (EVENT_FIRE == event && !isDead()) {
            Unit target = GameScreen.instance.findUnitById(arg1);
            if (null != target) {
                int kind = Tower.weapons[type.typeId];
                // The shot aims at where the target is now, not where it was at aim time.
                GameCanvas.computeAngle(target.position[0] - position[0], target.position[1] - position[1]);
                // The shooter's type flags become the damage type, so bit 1 makes a player's kill
                // score.
                GameScreen.instance.spawnTracer(kind, position, GameCanvas.angle, id, Tower.ranges[type.typeId],
                        Tower.projectiles[kind][2], type.flags, Tower.projectiles[kind][3]);
            }
        }
    }

    /**
     * debute l'animation anim du type ; sans cette animation, rien ne change
     */
    public final void setAnimation(int anim) {
        byte[] rows = Tower.animations[type.typeId];
        // The time restarts even when the same animation is set again.
        if (null != rows && anim >= 0 && anim < rows.length && -1 != rows[anim]) {
            animation = rows[anim];
            animTime = 0;
        }
    }
}
