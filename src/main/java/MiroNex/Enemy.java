/*
 * Drives one enemy along its path and adds behaviour for each kind on top of the base class's
 * update. parseSpec reads the kind from the name's prefix, loads an optional animated model into
 * alternateTarget and sets hit points, damage and flags. update is called each frame with the
 * hero's position and picks idle, wake-up, hurt, dying, turning, knock-back or speed-switch
 * handling by mode and kind. takeDamage changes hp and the playing clip, then runs update at once.
 * parseSpec must run before update, because update and updateAnimation branch on the kind and
 * model it sets.
 */
package MiroNex;

public final class Enemy extends Follower {
        /**
         * Set when forward changes in mode 2 and cleared by updateTurn once the 180-degree turn is
         * done; turningLeft marks a switch to backward, turningRight a switch to forward.
         */
        private boolean turningLeft;
    private boolean turningRight;
    public TransformAngles rootNode;
    public boolean dying = false;
    ParticleEmitter particles;
    public boolean attacking = true;
    public boolean passive = true;
    /**
     * Time in ms from GameScreen.elapsedMs when the current turn began; with turnDuration (ms) it
     * gives the turn angle.
     */
    private int turnStart;
    private int turnDuration = 500;
    /**
     * Hit points, set only for the vampire (3) and golem (5) prefixes; other kinds stay passive,
     * so takeDamage returns before touching hp.
     */
    private byte hp;
    public byte damageKind = 1;
    public byte damageAmount = 1;
    public byte kind = 1;
    /**
     * Both are -1 until the first non-fatal hit on a model; hitTime is cleared again after mode 2
     * handles the hit, while lastHitTime stays for the 500 ms guard.
     */
    private int hitTime = -1;
    private int lastHitTime = -1;
    private boolean hitFromFront = true;

    /**
     * Value of forward at the last handled direction change; comparing it with forward is how
     * modes 1 and 2 detect a reversal.
     */
    private boolean lastTurnDir = true;
    /**
     * Set once when a sleeping golem (kind 3) first sees the hero far enough ahead; it is never
     * cleared.
     */
    private boolean awakened = false;

    public String name;

    /**
     * The name must contain an underscore, because the token before the first one picks the
     * branch; without one, substring(0, -1) throws. Prefixes are tested in order, so
     * "enGolemSleep" must stay before "enGolem", which it would also match. An unmatched prefix
     * keeps kind 1 with passive true.
     */
    public final void
    parseSpec(String name) {
         this.name = name;
        // The base class parses the name first. maxSpeed and forwardSpeed copy the speed it
        // produced.
        super.parseSpec(name);
        running = true;
        String token = name
                .substring(0, name.indexOf("_"));
        // Both speeds start as the parsed speed; mode 1 of update switches between them when the
        // direction flips.
        this.maxSpeed = speed;
        this.forwardSpeed = this.speed;
        kind = 1;
        passive = true;
        damageKind = 1;
        damageAmount = 1;
        if (token.startsWith("enIstukan1")) {
            kind = 0;
            String[] anims = new String[]{"move"};
            // The two statue variants share one model and sequence; variant 1 uses frames 0–8 and
            // variant 2 frames 9–23 as their "move" clip.
            int[][] ranges = new int[][]{new int[]{0, 8}};
            float[] delays = new float[]{0.1f};
            damageKind = 1;
            damageAmount = 1;
            alternateTarget = loadAnimation("enIstukan",
                    14, anims, ranges, delays, 24);
            if (alternateTarget != null) {
                // The model is placed by rootNode, and target is cleared so only the animated
                // model is used.
                alternateTarget.transform = this.rootNode;
                target = null;
            }
            passive = true;
            dying = false;
        } else if (token.startsWith("enIstukan2")) {
            kind = 6;
            String[] anims = new String[]{"move"};
            int[][] ranges = new int[][]{new int[]{9, 23}};
            float[] delays = new float[]{0.1f};
            damageKind = 1;
            damageAmount = 1;
            alternateTarget = loadAnimation("enIstukan",
                    14, anims, ranges, delays, 24);
            if (alternateTarget != null) {
                alternateTarget.transform = this.rootNode;
                target = null;
            }
            passive = true;
            dying = false;
        } else if (token.startsWith("enRotator")) {
            kind = 5;
            damageKind = 1;
            damageAmount = 1;
            passive = true;
        } else if (token.startsWith("enHummer")) {
            kind = 4;
            damageKind = 1;
            damageAmount = 1;
            // Hummer moves backward at ten times its forward speed: with speed 0.02, maxSpeed is
            // 0.2, which mode 1 applies when forward turns false.
            this.maxSpeed = 10.0f * this.speed;
            this.forwardSpeed = this.speed;
            passive = true;
        } else if (token.startsWith("enVamp")) {
            hp = 3;
            kind = 10;
            damageKind = 1;
            damageAmount = 1;
            String[] anims = new String[]{"move", "dmg", "killed"};
            int[][] ranges = new int[][]{new int[]{1, 12}, new int[]{13, 18}, new int[]{19, 54}};
            float[] delays = new float[]{0.2f, 0.15f, 0.5f};
            alternateTarget = loadAnimation(token, 13, anims, ranges, delays, 54);
            if (alternateTarget != null) {
                target = null;
            }
            passive = false;
            dying = false;
        } else if (token.startsWith("enGolemSleep")) {
            hp = 5;
            kind = 3;
            damageKind = 1;
            damageAmount = 1;
            String[] anims = new String[]{"move", "wakeUp", "dmg", "killed"};
            int[][] ranges = new int[][]{new int[]{2, 26}, new int[]{42, 50}, new int[]{27, 28}, new int[]{29, 41}};
            float[] delays = new float[]{0.5f, 0.5f, 0.05f, 0.15f};
            alternateTarget = loadAnimation("enGolem", 14, anims, ranges, delays, 24 + 26);
            if (alternateTarget == null) {
                // без модели голема используется вампир
                int idx = name.indexOf('_');
                // With name "enGolem_3" this re-parses as "enVamp_3"; that call sets name again
                // and ends with its own base update, so this one returns.
                parseSpec("enVamp" + name.substring(idx, name.length()));
                return;
            } else {
                // Playing "wakeUp", advancing once and stopping holds the sleeping golem's model
                // on that clip until update resumes it after waking.
                alternateTarget.play("wakeUp", AnimationPlayer.MODE_ONCE);
                alternateTarget.advance();
                alternateTarget.stop();
                target = null;
                passive = true;
                // The sleeping golem is passive and flagged dying with running off; update returns
                // early for kind 3 until it wakes, so these flags do not freeze it.
                dying = true;
                running = false;
            }
        } else if (token.startsWith("enGolem")) {
            hp = 5;
            kind = 2;
            damageKind = 1;
            damageAmount = 1;
            String[] anims = new String[]{"move", "wakeUp", "dmg", "killed"};
            int[][] ranges = new int[][]{new int[]{2, 26}, new int[]{42, 50}, new int[]{27, 28}, new int[]{29, 41}};
            float[] delays = new float[]{0.5f, 0.5f, 0.05f, 0.15f};
            alternateTarget = loadAnimation(token, 14, anims, ranges, delays, 24 + 26);
            if (alternateTarget == null) {
                int idx = name.indexOf('_');
                parseSpec("enVamp" + name.substring(idx, name.length()));
                return;
            } else {
                target = null;
                passive = false;
                dying = false;
            }
        }
        // Runs the base class update once so the enemy is placed on its path straight after
        // parsing.
        super.update();
    }

    /**
     * Loads "/" + fileName + ".m3g", e.g. "/enGolem.m3g"; any exception while creating the player
     * yields null, which parseSpec treats as no model.
     */
    private static AnimationPlayer
    loadAnimation(String fileName, int sequenceId, String[] animNames, int[][] keys, float[] delays, int frames) {
        AnimationPlayer animPlayer;
        try {
            animPlayer = AnimationPlayer.create("/" + fileName + ".m3g", sequenceId, animNames, keys, delays, frames, 0);
        } catch (Exception e) {
            return null;
        }
        return animPlayer;
    }
    /**
     * Hero position from the last update call, reused when takeDamage re-runs update outside the
     * frame loop.
     */
    private float lastHeroPos;

    public final void
    takeDamage(int amount, boolean hitFromFront) {
        // A hit within 500 ms of the last animated hit is ignored; lastHitTime is only set on a
        // non-fatal hit with a model.
        if (lastHitTime != -1 && GameScreen.elapsedMs() - lastHitTime < 500) {
            return;
        }
        this.hitFromFront = hitFromFront;
        if (passive) {
            return;
        }
        // hp is a byte, so the subtraction is narrowed back to byte; a vampire with 3 hp hit for 1
        // goes to 2 and plays "dmg".
        hp -= amount;
        if (this.hp <= 0) {
            this.dying = true;
            if (this.alternateTarget != null) {
                this.alternateTarget.play("killed", AnimationPlayer.MODE_ONCE);
                running = false;
            }
        } else if (this.alternateTarget != null) {
            this.alternateTarget.play("dmg", AnimationPlayer.MODE_ONCE);
            hitTime = GameScreen.elapsedMs();
            lastHitTime = hitTime;
        }
        // Re-running update applies the new clip and flags in the same frame; this advances the
        // model one extra step.
        update(lastHeroPos);
    }

    /**
     * animFrame is -1 without a model, and the code treats -1 from advance as a once-played clip
     * having ended, which the wake, hurt and death checks below rely on.
     */
    public final void update(float heroPos) {
        this.lastHeroPos = heroPos;
        animFrame = -1;
        if (this.alternateTarget != null) {
            animFrame = this.alternateTarget.advance();
        }
        // In mode 0 only the two statue kinds move and animate; every other kind stays still.
        if (mode == 0) {

            if (this.kind == 0 || this.kind == 6) {
                super.update();
                updateAnimation();
                this.lastTime = GameScreen.elapsedMs();
            }
            return;
        }
        if (kind == 3 && alternateTarget != null) {
            // The golem wakes once the hero is more than 0.16 ahead of it along the path, e.g.
            // hero 1.20 and enemy 1.00; until then it only follows the base update.
            if (!awakened && heroPos - position > 0.16f) {
                passive = false;
                dying = false;
                awakened = true;
                alternateTarget.resume();
            } else if (!awakened) {
                super.update();
                this.lastTime = GameScreen.elapsedMs();
                return;
            } else {
                // When the resumed "wakeUp" clip ends, the golem starts walking and loops "move".
                if (alternateTarget.currentName().equals("wakeUp") && animFrame == -1) {
                    running = true;
                    alternateTarget.play("move", AnimationPlayer.MODE_LOOP);
                }
            }
        }
        // While the death clip or an already-handled "dmg" clip is still playing, the enemy only
        // follows its path and animates, skipping turns, knock-back and speed changes.
        if ((this.dying && this.alternateTarget != null && animFrame != -1)
                || (hitTime == -1 && this.alternateTarget != null
                && this.alternateTarget.currentName().equals("dmg") && animFrame != -1)) {
            super.update();
            updateAnimation();
            this.lastTime = GameScreen.elapsedMs();
            return;
        }
        // Once the death clip has ended the enemy stops updating entirely, and lastTime is left
        // unchanged.
        if (this.dying && this.alternateTarget != null && animFrame == -1) {
            return;
        }
        // After "dmg" finishes, normal walking resumes.
        if (this.alternateTarget != null && this.alternateTarget.currentName().equals("dmg")
                && animFrame == -1) {
            this.alternateTarget.play("move", AnimationPlayer.MODE_LOOP);
            running = true;
        }
        if (mode == 2) {
            super.update();
            // A flip of forward against lastTurnDir starts a new turn timed from now;
            // updateAnimation then rotates the model during it.
            if (this.lastTurnDir && !forward) {
                turningLeft = true;
                forward = false;
                lastTurnDir = forward;
                turnStart = GameScreen.elapsedMs();
            } else if (!this.lastTurnDir && this.forward) {
                turningRight = true;
                forward = true;
                lastTurnDir = forward;
                turnStart = GameScreen.elapsedMs();
            }
            // Golems are not pushed by a hit; they only stop running until "dmg" ends.
            if (hitTime != -1) {
                if (kind == 2 || kind == 3) {
                    hitTime = -1;
                    running = false;
                } else {
                    // отбрасывание от удара
                    if (hitFromFront) {
                        // The knock-back is 0.15 along the path, clamped to the limits: at
                        // position 1.00 with maxLimit 1.10, a front hit gives 1.15 and then 1.10.
                        // The second base update places the enemy at the new position.
                        position += 0.15f;
                    } else {
                        position -= 0.15f;
                    }
                    if (position < this.minLimit) {
                        position = this.minLimit;
                    }
                    if (position > this.maxLimit) {
                        position = this.maxLimit;
                    }
                    hitTime = -1;
                    super.update();
                    running = false;
                }
            }
        } else if (mode == 1) {
            // Mode 1 changes speed on each reversal: backward uses maxSpeed and forward uses
            // forwardSpeed, and a hummer shakes the camera as it turns forward again.
            super.update();
            if (this.lastTurnDir && !forward) {
                this.forward = false;
                this.lastTurnDir = this.forward;
                this.speed = this.maxSpeed;
            } else if (!this.lastTurnDir && this.forward) {
                this.forward = true;
                this.lastTurnDir = this.forward;
                this.speed = this.forwardSpeed;
                if (kind == 4) {
                    GameScreen.cameraRig.startShake(0.1f);
                }
            }
        } else if (mode == 3 && kind == 5) {
            // For the rotator, dying is false only within 10 degrees of 0/360 or 180, e.g. angle 5
            // or 175, and true at 90. The rotator has no model, so the dying checks above do not
            // stop its updates.
            super.update();
            if (angle < 10 || angle > 350 || (angle > 170 && angle < 190)) {
                dying = false;
            } else {
                dying = true;
            }
        }
        this.updateAnimation();
        this.lastTime = GameScreen.elapsedMs();
    }
    /**
     * Frame returned by the model's advance this update, or -1 as described in update.
     */
    private int animFrame;

    /**
     * Does nothing without a model. For the statues it sets attacking only on chosen frames; for
     * golems it shakes the camera on footstep-like frame ranges. Other kinds leave attacking
     * unchanged here.
     */
    private void
    updateAnimation() {
        if (this.alternateTarget == null) {
            return;
        }
        // In mode 2 the model either shows a turn in progress or, when no turn is running, faces
        // backward if moving backward.
        if (mode == 2) {
            if (!updateTurn()) {
                faceAway();
            }
        }
        // Statue 1 attacks only on frames 5 and 6 and shakes the camera on frame 5 unless its
        // particle emitter is running; on other frames attacking is cleared and nothing else runs.
        if (kind == 0) {
            if (animFrame >= 5 && animFrame <= 6) {
            } else {
                attacking = false;
                return;
            }
            attacking = true;
            if (animFrame == 5 && (this.particles == null || !this.particles.running)) {
                GameScreen.cameraRig.startShake(0.1f);
            }
        } else if (kind == 6) {
            // Statue 2 attacks only on frames 14 and 21, shaking the camera on both unless
            // particles are running.
            if ((animFrame == 14 || animFrame == 21)) {
            } else {
                attacking = false;
                return;
            }
            attacking = true;
            if (this.particles == null || !this.particles.running) {
                GameScreen.cameraRig.startShake(0.1f);
            }
        } else if (kind == 2 || kind == 3) {

            // Frames 8–12 and 20–24 give a light shake (0.05) and 39–40 a stronger one (0.1).
            if ((animFrame >= 8
                    && animFrame <= 12) || (animFrame >= 20
                    && animFrame <= 24)) {
                GameScreen.cameraRig.startShake(0.05f);
            } else if (animFrame >= 39 && animFrame <= 40) {
                GameScreen.cameraRig.startShake(0.1f);
            }
        }
    }

    /**
     * Returns true while a turn is in progress and has rotated the model this frame; returns false
     * when idle or finished, so updateAnimation falls back to faceAway.
     */
    private boolean
    updateTurn() {
        if (!(this.turningLeft || this.turningRight)) {
            return false;
        }
        // The angle grows linearly over turnDuration: 250 ms after turnStart with 500 ms duration
        // gives 90 degrees.
        float rot = (float) (GameScreen.elapsedMs() - this.turnStart) / this.turnDuration * 180.0f;
        if (rot >= 180.0f) {
            this.turningLeft = false;
            this.turningRight = false;
            return false;
        }
        float[] quat;
        // A left turn sweeps 0 to 180 degrees and a right turn sweeps 180 back to 0, so both end
        // on the facing for the new direction.
        if (this.turningLeft) {
            quat = Geometry.eulerToQuaternion(0, rot, 0);
        } else {
            quat = Geometry.eulerToQuaternion(0, 180.0f - rot, 0);
        }
        // The rotation is multiplied onto the path's facing, which Follower.update has just set,
        // so each frame sets the angle reached rather than adding to the last one.
        float[] nq = Geometry.multiplyQuaternion(this.alternateTarget.transform.getQuaternion(), quat);
        this.alternateTarget.transform.setQuaternion(nq);
        return true;
    }

    private void
    faceAway() {
        // While the enemy moves backward and is not turning, this turns it 180 degrees from the
        // path's facing, which Follower.update sets again every frame.
        if (!forward) {
            float[] newRot = Geometry.eulerToQuaternion(0, 180, 0);
            float[] nq = Geometry.multiplyQuaternion(this.alternateTarget.transform.getQuaternion(), newRot);
            this.alternateTarget.transform.setQuaternion(nq);
        }
    }
}
