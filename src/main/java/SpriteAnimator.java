final class SpriteAnimator implements Runnable {

   // Sets the x and y position of the animator
   final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   final void setSprite(Sprite sprite) { // Sets the sprite used by this animator and resets the current animation
      this.sprite = sprite;
      // With index -1 nothing is drawn and isFinished reports true.
      this.play(-1, -1);
   }

   final void setAnimation(int animation) { // Sets a new animation and plays it infinitely
      this.play(animation, -1);
   }

   // Starts the given animation if the current one has finished or a different animation is requested.
   // extraLoops is the number of times to play it; -1 loops forever.
   final void play(int animation, int extraLoops) {
      // Asking for the animation already running and unfinished is a no-op: it does not restart.
      if (this.finished || animation != this.animation) {
         this.animation = animation;
         int newFrame = 0; // The first frame to play
         int maxFrames = 0;
         // A negative index keeps the old frame and tick counters.
         if (this.animation >= 0) { // A negative index means no animation
            maxFrames = this.sprite.getFrameCount(this.animation);
            // Wrap the start frame into the animation's frame range
            for (; newFrame > maxFrames; newFrame -= maxFrames) {
            }
            this.frame = newFrame;
            this.frameTicks = 0;
         }
         // extraLoops 1 stores 0, so the animation plays once and then finishes. -1 stores -2,
         // which never counts down and loops forever.
         this.loopsLeft = extraLoops - 1;
         this.finished = false;
      }
   }

   final void setDrawFlags(int flags) { // Sets the draw flags; the argument is ignored and the flags are always 1
      this.drawFlags = 1;
   }

   final boolean isFinished() { // Checks if the animation is finished
      if (this.animation < 0) {
         // If no animation has been loaded, there is nothing to wait for
         return true;
      } else if (this.loopsLeft < 0) {
         // A negative loop count loops indefinitely, so the animation never finishes
         return false;
      } else {
         // True once the animation has played all of the loops it was set to play
         return this.finished;
      }
   }

   final void draw() { // Draws the current frame of the animation at this animator's position
      if (this.animation < 0) {
         // If an animation has not been loaded, this animator cannot be drawn
         return;
      }

      if (this.overlayFrame != -1) {
         Assets.setKeyEnabled(11, false);
         int[] overlay = null;
         overlay[1] = this.overlayFrame;
         if (this.overlayFrameAlt != -1) {
            overlay[2] = this.overlayFrameAlt;
         }
      } else if (this.overlayFrameAlt != -1) {
         Assets.setKeyEnabled(10, false);
         int[] overlay = null;
         overlay[1] = this.overlayFrameAlt;
      }

      this.sprite.draw(Assets.graphics, this.animation, this.frame, this.x, this.y, this.drawFlags, 0, 0);
      // Every draw clears bits 0xDE0 of Assets.renderFlags.
      Assets.renderFlags &= ~0xDE0;
   }

   // No-op; required by Runnable
   public final void run() {
   }

   // Advances the animation by the current frame delta
   final void tick() {
      this.advance(Assets.deltaTime);
   }

   final void advance(int timeStep) // Moves this animation forward by the given time step
   {
      if (this.finished || this.animation < 0) {
         // If there is no animation loaded, or the animation has been played for as many loops as it was set to loop,
         // the frame is not updated
         return;
      }

      int frameDuration = 0; // Holds the number of ticks to display the current frame for
      if (this.animation >= 0) {
         // A frame's duration is its sprite tick count times 62. A zero duration makes the check
         // below pass on every call.
         frameDuration = this.sprite.getFrameTicks(this.animation, this.frame) * ticksPerFrame;
      }
      if (frameDuration == 0) {
         // The warning message is built but never shown
         new StringBuffer().append("GLLibPlayer.Update.frame ").append(this.frame).append(" of animation ").append(this.animation)
               .append(" has a duration of 0");
      }
      // At most one frame advances per call, and any leftover carries over. With a duration of 124
      // and steps of 50, a frame is shown for three calls.
      if (this.frameTicks >= frameDuration) {
         this.frameTicks -= frameDuration; // Tick off one frame duration
         if (this.frame < this.sprite.getFrameCount(this.animation) - 1) {
            ++this.frame; // Move to the next frame in the animation if there is one
         } else if (this.loopsLeft == 0) {
            this.finished = true; // No loops left: the animation has finished
         } else {
            if (this.loopsLeft > 0) {
               --this.loopsLeft; // Once this reaches zero, the next completed pass finishes the animation
            }
            this.frame = 0; // If there are loops left to do, restart from the first frame
         }
      }

      // Time is added after the check, so a new frame is always shown for at least one call.
      this.frameTicks += timeStep;
   }

   private int x;
   private int y;
   private int drawFlags;
   private Sprite sprite;
   private int animation;
   private int frame;
   private int frameTicks;
   private int loopsLeft;
   private boolean finished;
   private int overlayFrameAlt;
   private int overlayFrame;
   // Scale factor applied to sprite frame durations
   private static int ticksPerFrame = 62;

   private void resetState() // Resets position, animation, sprite, draw flags, timing and loop state to the defaults
   {
      this.x = 0;
      this.y = 0;
      this.animation = -1;
      this.frame = 0;
      this.sprite = null;
      this.drawFlags = 0;
      this.frameTicks = 0;
      // The defaults mean a fresh animator counts as finished and draws nothing until an animation
      // is played.
      this.loopsLeft = 1;
      this.finished = true;
      this.overlayFrame = this.overlayFrameAlt = -1;
   }

   SpriteAnimator() {
      this.resetState();
   }

   /**
    * The third argument is not used, and y always starts at 0.
    */
   SpriteAnimator(Sprite sprite, int x, int reserved) // Constructs an animator for the given sprite at the given x position
   {
      this.resetState();
      this.x = x;
      this.y = 0;
      this.setSprite(sprite);
   }
}
