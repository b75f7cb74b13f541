/*
 * Runs the game loop on its own thread and draws each frame to a SurfaceView. The surface
 * callbacks start and stop that thread. Each pass advances the engine by the elapsed time, then
 * paints particles, enemies, bullets and the player in that order over a cleared canvas, so later
 * layers cover earlier ones. The loop sleeps to aim for 60 frames per second. The four Paint
 * objects are shared by every draw method, so each method sets the colour, width or alpha it needs
 * before drawing.
 */
package com.bridelor.game.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.bridelor.game.game.entities.Bullet
import com.bridelor.game.game.entities.Enemy
import com.bridelor.game.game.entities.Player
import kotlin.math.cos
import kotlin.math.sin

class GameRenderer(private val engine: GameEngine, surfaceView: SurfaceView) :
    SurfaceHolder.Callback, Runnable {

    /**
     * Created in surfaceCreated and joined in surfaceDestroyed, so a new thread is started each
     * time the surface is recreated.
     */
    private var renderThread: Thread? = null
    /**
     * Volatile because it is written from the surface callbacks or stop() and read by the render
     * thread, which must see the change to leave its loop.
     */
    @Volatile var running = false
    private val holder: SurfaceHolder = surfaceView.holder

    // Reused paint objects
    private val bgPaint = Paint().apply { color = Color.rgb(5, 5, 16) }
    private val glowPaint = Paint().apply { style = Paint.Style.FILL }
    private val strokePaint = Paint().apply { style = Paint.Style.STROKE; isAntiAlias = true }
    private val fillPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }

    /**
     * Registering here means the loop starts only once the surface exists and surfaceCreated
     * fires.
     */
    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        running = true
        renderThread = Thread(this, "GameRenderThread").also { it.start() }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * Clearing the flag ends the loop after its current pass; the join waits at most 500 ms for
     * that before returning anyway.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        running = false
        try { renderThread?.join(500) } catch (_: InterruptedException) {}
    }

    override fun run() {
        var lastTime = System.nanoTime()
        // About 16,666,666 ns, one sixtieth of a second.
        val targetDt = 1_000_000_000L / 60

        while (running) {
            val now = System.nanoTime()
            // Capped at 0.05 s so a stall does not cause a huge jump; after a 200 ms pause the
            // engine still advances only 50 ms.
            val dt = ((now - lastTime) / 1_000_000_000f).coerceAtMost(0.05f)
            lastTime = now

            engine.update(dt)
            // lockCanvas gives null when the surface can't be drawn on; continue then skips
            // drawing and the sleep for that pass, though the engine was already updated.
            val canvas = holder.lockCanvas() ?: continue
            try {
                canvas.drawColor(bgPaint.color) // deep space background
                drawGame(canvas, engine, canvas.width.toFloat(), canvas.height.toFloat())
            } finally {
                // In finally so the canvas is always unlocked and posted, even if drawing throws;
                // otherwise the surface would stay locked.
                holder.unlockCanvasAndPost(canvas)
            }

            val elapsed = System.nanoTime() - now
            // Example: a pass that took 5 ms gives (16.67 ms − 5 ms) → 11 ms of sleep; a pass
            // longer than the target gives zero or less and no sleep.
            val sleepMs = (targetDt - elapsed) / 1_000_000
            if (sleepMs > 1) Thread.sleep(sleepMs)
        }
    }

    /**
     * Only clears the flag; unlike surfaceDestroyed it does not wait for the thread to finish.
     */
    fun stop() { running = false }

    private fun drawGame(canvas: Canvas, engine: GameEngine, w: Float, h: Float) {
        val time = engine.gameTime

        // Draw particles (behind everything)
        for (i in 0 until engine.particles.size) {
            val p = engine.particles[i]
            // Nearly transparent particles are skipped as they would not show.
            if (!p.alive || p.alpha <= 0.02f) continue
            // Culling margins differ by layer (20, 100 and 50 px beyond the edges) so partly
            // visible shapes near the border are still drawn.
            if (p.x < -20 || p.x > w + 20 || p.y < -20 || p.y > h + 20) continue
            glowPaint.color = colorArgb(p.color, p.alpha)
            canvas.drawCircle(p.x, p.y, p.size, glowPaint)
        }

        // Draw enemies
        for (i in 0 until engine.enemies.size) {
            val e = engine.enemies[i]
            if (!e.alive) continue
            if (e.x < -100 || e.x > w + 100 || e.y < -100 || e.y > h + 100) continue
            drawEnemy(canvas, e, time)
        }

        // Draw bullets
        for (i in 0 until engine.bullets.size) {
            val b = engine.bullets[i]
            if (!b.alive) continue
            if (b.x < -50 || b.x > w + 50 || b.y < -50 || b.y > h + 50) continue
            drawBullet(canvas, b)
        }

        // Draw player (always on top)
        drawPlayer(canvas, engine.player, time)
    }

    private fun drawPlayer(canvas: Canvas, p: Player, time: Float) {
        // While invincible the player blinks: the ship is hidden whenever floor(time × 15) is
        // even, e.g. at time 0.1 → 1.5 → 1, odd, so it is drawn.
        if (p.isInvincible && ((time * 15).toInt() % 2 == 0)) return
        // The neonColor components are 0..1 fractions scaled to 0..255 channels.
        val color = Color.rgb((p.neonColor[0] * 255).toInt(), (p.neonColor[1] * 255).toInt(), (p.neonColor[2] * 255).toInt())

        // Outer glow
        glowPaint.color = (color and 0x00FFFFFF) or 0x33000000
        canvas.drawCircle(p.x, p.y, p.radius * 1.6f, glowPaint)

        // Main ship body
        strokePaint.color = color
        strokePaint.strokeWidth = 2.5f
        canvas.drawCircle(p.x, p.y, p.radius, strokePaint)

        // Inner core
        fillPaint.color = Color.WHITE
        canvas.drawCircle(p.x, p.y, p.radius * 0.2f, fillPaint)

        // Directional indicator
        strokePaint.strokeWidth = 2f
        // Setting alpha on the shared paint persists, so it is put back to 255 after the line.
        strokePaint.alpha = 128
        canvas.drawLine(p.x, p.y,
            p.x + cos(p.targetAngle) * p.radius * 1.6f,
            p.y + sin(p.targetAngle) * p.radius * 1.6f,
            strokePaint)
        strokePaint.alpha = 255
    }

    private fun drawEnemy(canvas: Canvas, e: Enemy, time: Float) {
        val color = Color.rgb((e.neonColor[0] * 255).toInt(), (e.neonColor[1] * 255).toInt(), (e.neonColor[2] * 255).toInt())

        // Glow
        glowPaint.color = (color and 0x00FFFFFF) or 0x1A000000
        canvas.drawCircle(e.x, e.y, e.radius * 1.2f, glowPaint)

        strokePaint.color = color
        strokePaint.strokeWidth = 2f

        when (e.type) {
            Enemy.EnemyType.DRONE -> {
                canvas.drawCircle(e.x, e.y, e.radius * 0.7f, strokePaint)
            }
            Enemy.EnemyType.SEEKER -> {
                // The triangle spins with game time at 5 radians per second.
                val rot = time * 5f
                val path = Path()
                // Vertices sit at rot, rot + 2.094 and rot + 4.189 radians on a circle of 0.8 ×
                // radius, giving an equilateral triangle.
                path.moveTo(e.x + cos(rot) * e.radius * 0.8f, e.y + sin(rot) * e.radius * 0.8f)
                path.lineTo(e.x + cos(rot + 2.094f) * e.radius * 0.8f, e.y + sin(rot + 2.094f) * e.radius * 0.8f)
                path.lineTo(e.x + cos(rot + 4.189f) * e.radius * 0.8f, e.y + sin(rot + 4.189f) * e.radius * 0.8f)
                path.close()
                canvas.drawPath(path, strokePaint)
            }
            Enemy.EnemyType.TANK -> {
                // TANK and BOSS raise the shared stroke width to 3; the reset after the when puts
                // it back to 2.
                strokePaint.strokeWidth = 3f
                canvas.drawCircle(e.x, e.y, e.radius * 0.85f, strokePaint)
                // Health bar
                drawHealthBar(canvas, e, color)
            }
            Enemy.EnemyType.BOSS -> {
                strokePaint.strokeWidth = 3f
                canvas.drawCircle(e.x, e.y, e.radius, strokePaint)
                strokePaint.strokeWidth = 2f
                strokePaint.alpha = 76
                canvas.drawCircle(e.x, e.y, e.radius * 0.65f, strokePaint)
                strokePaint.alpha = 255
                drawHealthBar(canvas, e, color)
            }
        }

        strokePaint.strokeWidth = 2f
    }

    /**
     * The bar is 1.6 × radius wide and 4 px tall, placed 9 px above the top of the enemy circle.
     */
    private fun drawHealthBar(canvas: Canvas, e: Enemy, color: Int) {
        val bw = e.radius * 1.6f
        val bh = 4f
        val by = e.y - e.radius - 9f
        // Example: a TANK with radius 30 at 45 of 90 health gives a 48 px bar with the first 24 px
        // filled; the clamp keeps the fill inside the bar.
        val hp = (e.health / e.maxHealth).coerceIn(0f, 1f)
        fillPaint.color = 0x66000000
        canvas.drawRect(e.x - bw / 2, by, e.x + bw / 2, by + bh, fillPaint)
        fillPaint.color = color
        canvas.drawRect(e.x - bw / 2, by, e.x - bw / 2 + bw * hp, by + bh, fillPaint)
    }

    private fun drawBullet(canvas: Canvas, b: Bullet) {
        // All bullets share one fixed glow colour, drawn at 2.5 × radius under a white core.
        glowPaint.color = Color.argb(180, 0, 0xE6, 0xFF)
        canvas.drawCircle(b.x, b.y, b.radius * 2.5f, glowPaint)
        fillPaint.color = Color.WHITE
        canvas.drawCircle(b.x, b.y, b.radius, fillPaint)
    }

    /**
     * Turns 0..1 float components into an ARGB int, clamping each channel; only the first three
     * entries of c are read, and alpha comes from the argument, e.g. 0.5 → 127.
     */
    private fun colorArgb(c: FloatArray, alpha: Float): Int = Color.argb(
        (alpha * 255).toInt().coerceIn(0, 255),
        (c[0] * 255).toInt().coerceIn(0, 255),
        (c[1] * 255).toInt().coerceIn(0, 255),
        (c[2] * 255).toInt().coerceIn(0, 255)
    )
}
