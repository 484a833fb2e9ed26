/*
 * Hosts the weather HUD over the stage and coordinates its controllers, the overlays and the dark
 * glass. A landscape-change listener moves the resize subscription onto the current landscape, and
 * both listeners recompute the HUD read-conflict level. A drag moves the inspector folder through
 * three calls in order: beginInspectorTransition, then onPhaseChange, then enableInteraction.
 * Message panels are counted so that visibilityChanged fires only when overlay presence flips.
 * yostage must be assigned before initControllers, and subclasses fill the lateinit controllers in
 * doInitControllers.
 */
package app.ui.location.search

import app.ui.WeatherApp
import app.ui.location.FlashText
import app.ui.location.InspectorFolderController
import app.ui.location.NanoMonitor
import app.ui.location.ParallaxPanelController
import app.ui.location.StageTouchController
import app.ui.location.copyright.CopyrightBar
import app.ui.location.event.EventBox
import app.ui.location.game.Game
import app.ui.main.DebugPanelController

import kotlin.math.max
import kotlin.math.min

import lib.android.DeviceInfo
import rs.lib.animator.ObjectAnimator
import rs.lib.gl.hud.HudReadConflict
import rs.lib.gl.ui.ContainerUtil
import rs.lib.gl.ui.UiContainer
import rs.lib.mp.display.Container
import rs.lib.mp.display.Point
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.pixi.ColorBox
import rs.lib.pixi.Sprite
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadManager

import yo.activity.MainFragment
import yo.activity.ParticleEffect
import yo.host.model.options.InspectorOptions
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.landscape.Landscape

public abstract class HudScene(val app: WeatherApp) : UiContainer() {

    /**
     * Dispatched with a null event, and only when hasActiveOverlays changes value, not on every
     * change of the count.
     */
    @JvmField
    val visibilityChanged = Signal<Event>()

    /**
     * Black box (color 0 is set in init) that addDarkGlass places next to hud in child order at
     * half alpha.
     */
    @JvmField
    protected var darkGlass = ColorBox()

    /**
     * Animates darkGlass alpha; if it is still running at disposal, its listeners are removed
     * before it is cancelled.
     */
    private val alphaAnimator: ObjectAnimator = ObjectAnimator.ofFloat(darkGlass, "alpha")

    /**
     * Last target passed to setHudY; starting at NaN makes the first call always pass the
     * inequality check, since NaN equals nothing.
     */
    private var hudY = Float.NaN

    /**
     * Scratch point overwritten by every createMessagePanel call during coordinate conversion.
     */
    private val tmpPoint = Point()

    init {
        darkGlass.setColor(0)
    }

    /**
     * Moves the resize subscription from the old landscape to the new one, so only the current
     * landscape's resizes recompute the conflict; the conflict is recomputed even when the
     * landscape is unchanged.
     */
    private val landscapeChangeListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val landscape = yostage.landscape
            if (this@HudScene.landscape != landscape) {
                this@HudScene.landscape?.onResize?.remove(resizeListener)
                this@HudScene.landscape = landscape
                landscape.onResize.add(resizeListener)
            }
            updateHudConflict()
        }
    }

    private val resizeListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            updateHudConflict()
        }
    }

    /**
     * Defers the layout refresh to the main thread; the scene may be disposed before the posted
     * block runs, so it checks isDisposed first.
     */
    protected var hudReadConflictListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            ThreadManager.getMainController().post {
                if (isDisposed) return@post
                initHudLayout()
            }
        }
    }
        private set

    @JvmField
    protected var game: Game? = null

    protected lateinit var copyrightBar: CopyrightBar

    protected lateinit var timeBarContainer: Container

    var horizonY: Float = 0f

    private var hudYAnimator: ObjectAnimator? = null
    private var phaseStart = 0f
    private var inspectorExpanding = false
    private var inspectorStartPhase = 0f
    private var landscape: Landscape? = null
    private lateinit var hudReadConflict: HudReadConflict

    /**
     * Number of message panels still playing; showMessage adds one and each panel's finish removes
     * one. Going 0→1 or 1→0 dispatches visibilityChanged, while 1→2 does not.
     */
    private var activeCount = 0
        set(value) {
            if (field == value) return
            val had = hasActiveOverlays()
            field = value
            if (had != hasActiveOverlays()) {
                visibilityChanged.dispatch(null)
            }
        }

    /**
     * Any new value calls update on six controllers, so doInitControllers must have set all of
     * them before displayMode changes; otherwise a lateinit access throws.
     */
    var displayMode: Int = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
            liveButtonController.update()
            timeIndicatorController.update()
            inspectorFolderController.update()
            restoreLandscapeViewButtonController.update()
            precipitationChanceController.update()
            infoFlowController.update()
        }

    lateinit var yostage: YoStage

    lateinit var hud: Hud
        protected set

    @JvmField
    var scale: Float = 0f

    lateinit var stageTouchController: StageTouchController
        private set

    lateinit var headerController: HeaderController
        protected set

    lateinit var forecastPanelController: ForecastPanelController
        protected set

    lateinit var timeBarController: TimeBarController
        protected set

    lateinit var infoFlowController: InfoFlowController
        protected set

    lateinit var inspectorFolderController: InspectorFolderController
        protected set

    lateinit var timeIndicatorController: TimeIndicatorController
        protected set

    lateinit var liveButtonController: LiveButtonController
        protected set

    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set

    lateinit var restoreLandscapeViewButtonController: RestoreLandscapeViewButtonController
        protected set

    lateinit var reportWeatherButton: ReportWeatherButtonController
        protected set

    lateinit var debugPanelController: DebugPanelController
        protected set

    lateinit var parallaxPanelController: ParallaxPanelController
        protected set

    lateinit var refreshSwitchController: RefreshSwitchController
        protected set

    lateinit var alarmPromptController: AlarmPromptController
        protected set

    var auxController: AuxController? = null
        protected set

    protected var extraPanelController: ExtraPanelController? = null

    lateinit var eventBox: EventBox

    lateinit var nanoMonitor: NanoMonitor

    /**
     * Converts the land's sky horizon from the land display object's local space through global
     * space into this container's space. The text is centred at horizonY and nudged 20% toward the
     * horizon when the horizon lies lower. For example, horizonY 100 and horizon 300 give centerY
     * 140.
     */
    private fun createMessagePanel(text: String): FlashText {
        val uiManager = app.view.stage.uiManager
        val fontStyle = uiManager.fontStyle

        var horizonLevel = Float.NaN
        val land = yostage.landscape.view.land
        if (land != null) {
            tmpPoint.y = land.skyHorizonLevel
            val dob = land.dob
            if (dob != null) {
                dob.localToGlobal(tmpPoint, tmpPoint)
                this.globalToLocal(tmpPoint, tmpPoint)
                horizonLevel = tmpPoint.y
            }
        }

        val flashText = FlashText(fontStyle, this)
        flashText.centerX = width / 2f
        flashText.centerY = horizonY
        // The horizon stays NaN when there is no land or no dob, and then the text stays at
        // horizonY.
        if (!horizonLevel.isNaN()) {
            val y = horizonY
            if (y < horizonLevel) {
                // move the text a little towards the sky horizon
                flashText.centerY = y + (horizonLevel - y) * 0.2f
            }
        }

        flashText.setType(FlashText.TYPE_DEFAULT)
        flashText.setStartScale(1.2f)
        flashText.setEndScale(2.4f)
        flashText.setDuration(4000L)
        // Assumes the UI manager holds a Float under "alpha" and an Int under "color"; any other
        // type makes the cast throw.
        val alpha = uiManager.getProperty("alpha") as Float
        flashText.color = uiManager.getProperty("color") as Int
        flashText.alpha = alpha
        val label = flashText.txt
        label.setText(text)
        // The width limit scales with DPI, e.g. 1200 at dpiScale 2.
        label.setMaxWidth(600 * uiManager.dpiScale)

        val skyModel = yostage.landscape.view.skyModel
        val anim = skyModel.whiteAlphaAnimator
        // The sky's white layer fades to 0 over 1 s while the text shows; fade-out brings it back
        // to 1 over 2 s unless the scene was disposed.
        anim.setFloatValues(0.0f)
        anim.setDuration(1000L)
        anim.start()

        flashText.onFadeOut.listen(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                if (this@HudScene.isDisposed) return
                val restoreAnim = skyModel.whiteAlphaAnimator
                restoreAnim.setFloatValues(1.0f)
                restoreAnim.setDuration(2000L)
                restoreAnim.start()
            }
        })
        return flashText
    }

    /**
     * Ends a drag-driven inspector transition. A folder stopped mid-way animates to the nearer
     * end: 0.7 goes up, while 0.3 and exactly 0.5 go down, since 0.5 > 0.5 is false. At 0 or 1 it
     * completes directly. Touch on the forecast panel and time bar, disabled by
     * beginInspectorTransition, is then restored.
     */
    fun enableInteraction() {
        if (inspectorExpanding) {
            inspectorExpanding = false
            val phase = inspectorFolderController.openPhase
            if (phase != 0f && phase != 1f) {
                val up = phase > 0.5
                inspectorFolderController.animateTo(up)
            }
            else {
                inspectorFolderController.completeTransition()
            }
        }

        forecastPanelController.view.setInteractive(true)
        timeBarController.touchArea.setInteractive(true)
    }

    /**
     * The folder phase is the start phase plus the drag since phaseStart, clamped to [0, 1]. For
     * example, start 0, phaseStart 0.2 and phase 0.5 give 0.3, while phase 1.4 gives 1.
     */
    open fun onPhaseChange(phase: Float) {
        val timeBar = timeBarController.view
        timeBar.cursor.setAlphaPhase(phase)

        if (inspectorExpanding) {
            val p = min(1f, max(0f, inspectorStartPhase + phase - phaseStart))
            inspectorFolderController.setOpenPhase(p)
        }
    }

    /**
     * Records phaseStart for onPhaseChange. The folder follows only when the TV-without-touch case
     * does not apply, either an animation is running or swiping is enabled, and the folder's open
     * state differs from the requested direction. The forecast panel and time bar lose
     * interactivity in every case until enableInteraction.
     */
    fun beginInspectorTransition(value: Float, up: Boolean) {
        // Throws IllegalStateException if the scene is not attached to a stage.
        val stage = checkNotNull(stage)
        phaseStart = value
        val touchMode = stage.isTouchMode
        var expanding = false
        // the folder follows the drag unless the device flag is set outside of touch mode
        if (!(DeviceInfo.isTv && !touchMode)) {
            if (inspectorFolderController.isAnimating || InspectorOptions.isSwipeEnabled()) {
                val folder = inspectorFolderController.view
                expanding = folder.isOpen != up
            }
        }
        inspectorExpanding = expanding
        if (expanding) {
            if (!up) {
                val indicator = inspectorFolderController.temperatureIndicator
                indicator.setExpandable(false)
            }
            val folder = inspectorFolderController.view
            // A folder caught mid-animation continues from its current openPhase rather than
            // jumping to 0 or 1.
            inspectorStartPhase = if (folder.isOpen) 1f else 0f
            if (inspectorFolderController.isAnimating) {
                inspectorStartPhase = inspectorFolderController.openPhase
            }

            inspectorFolderController.startTransition(up)
        }
        forecastPanelController.view.setInteractive(false)
        timeBarController.touchArea.setInteractive(false)
    }

    /**
     * True while at least one panel from showMessage has not finished.
     */
    fun hasActiveOverlays(): Boolean {
        return activeCount != 0
    }

    open fun setDarkGlassInteractive(interactive: Boolean) {
        this.darkGlass.setInteractive(interactive)
    }

    open fun setDarkGlassVisible(visible: Boolean) {
        addDarkGlass(visible, childMode)
    }

    /**
     * In childMode the glass goes just above hud; in any other mode it takes hud's index, which
     * places it below hud. Every call resets alpha to 0.5.
     */
    open fun addDarkGlass(visible: Boolean, mode: Int) {
        val index: Int
        if (mode == childMode) {
            index = children.indexOf(hud) + 1
        }
        else {
            index = children.indexOf(hud)
        }
        ContainerUtil.setChildVisible(this, darkGlass, visible, index)
        darkGlass.setAlpha(0.5f)
        invalidate()
    }

    /**
     * Equal targets are ignored. The first call creates a 250 ms animator and snaps hud to y
     * directly. Later calls cancel any running animation and restart toward the new value.
     */
    protected fun setHudY(y: Float) {
        if (hudY != y) {
            hudY = y
            var anim = hudYAnimator
            if (anim == null) {
                anim = checkNotNull(ObjectAnimator.ofFloat(hud, "y"))
                anim.setDuration(250L)
                this.hudYAnimator = anim
                hud.setY(y)
            }
            anim.setFloatValues(y)
            if (anim.isRunning) {
                anim.cancel()
            }
            anim.start()
        }
    }

    override fun doBeforeChildrenDispose() {
        if (alphaAnimator.isRunning) {
            alphaAnimator.removeAllListeners()
            alphaAnimator.cancel()
        }

        darkGlass.dispose()
        // Unsubscribes both listeners so that landscape events no longer reach a disposed scene.
        yostage.onLandscapeChange.remove(landscapeChangeListener)
        val landscape = landscape
        if (landscape != null) {
            landscape.onResize.remove(resizeListener)
            this.landscape = null
        }

        // eventBox is set in initControllers, so this check skips these disposals when that method
        // never ran. refreshSwitchController gets its own check because only subclasses assign it.
        if (this::eventBox.isInitialized) {
            eventBox.dispose()
            nanoMonitor.dispose()
            debugPanelController.dispose()
            parallaxPanelController.dispose()
            if (this::refreshSwitchController.isInitialized) {
                refreshSwitchController.dispose()
            }
        }
    }

    override fun doDispose() {
        // The touch controller exists only after initControllers, so a scene disposed earlier
        // skips it.
        if (this::stageTouchController.isInitialized) {
            stageTouchController.dispose()
        }
        super.doDispose()
    }

    fun disposeGame() {
        // Requires an attached game; throws IllegalStateException when there is none.
        val game = checkNotNull(game)
        removeChild(game)
        game.dispose()
        this.game = null
        invalidate()
    }

    /**
     * The touch controller starts first. The conflict object is created before the listeners are
     * registered, because they call updateHudConflict, which writes to it. The subclass
     * controllers come before the debug and parallax panels, and the thread queue is flushed only
     * after every controller exists.
     */
    fun initControllers() {
        val touchController = StageTouchController(app, stage)
        this.stageTouchController = touchController
        touchController.start()
        this.copyrightBar = CopyrightBar(this)
        this.eventBox = EventBox(app)

        val stageModel = app.view.scene.yostage.stageModel
        this.nanoMonitor = NanoMonitor(stageModel)

        this.hudReadConflict = HudReadConflict()
        yostage.onLandscapeChange.add(landscapeChangeListener)

        val landscape = yostage.landscape
        if (landscape != null) {
            landscape.onResize.add(resizeListener)
            this.landscape = landscape
        }

        doInitControllers()

        val debugController = DebugPanelController(app)
        this.debugPanelController = debugController
        debugController.start()
        val parallaxController = ParallaxPanelController(app)
        this.parallaxPanelController = parallaxController
        parallaxController.start()

        threadController.queue.flush()
    }

    /**
     * Stores the game so that disposeGame can later remove and dispose it.
     */
    fun addGame(game: Game) {
        addChild(game)
        this.game = game
        invalidate()
        apply()
    }

    /**
     * Covers a band from horizonY down to the sky horizon when the horizon is lower, otherwise
     * horizonY plus the full scene height. The band is at least 200 dp and grows equally both
     * ways: with density 2 and h 300 the minimum is 400, so y rises by 50.
     */
    fun createHeartEffect(): ParticleEffect {
        val width = width
        var h = height
        var y = horizonY
        var horizonLevel = Float.NaN

        val land = yostage.landscape.view.land
        if (land != null) {
            val point = Point()
            point.y = land.skyHorizonLevel
            val dob = land.dob
            if (dob != null) {
                dob.localToGlobal(point, point)
                this.globalToLocal(point, point)
                horizonLevel = point.y
            }
        }

        if (!horizonLevel.isNaN() && horizonY < horizonLevel) {
            h = horizonLevel - y
        }

        val currentStage = checkNotNull(stage)
        val density = currentStage.uiManager.dpiScale
        val minHeight = 200 * density
        if (h < minHeight) {
            y -= (minHeight - h) / 2
            h = minHeight
        }

        val effect = ParticleEffect(yostage)
        effect.setSymbolName("Heart")
        effect.setX(0f)
        effect.setY(y)
        effect.setWidth(width)
        effect.setHeight(h)

        val landscapeShareTask = yostage.textureController.landscapeShareTask
        val shareSprite = landscapeShareTask.spriteTree.build(effect.symbolName) as Sprite
        // The smallest heart draws 20 dp wide; for example, a sprite 40 wide at density 2 gives
        // minScale 1 and maxScale 2.
        effect.setMinScale(20 * density / shareSprite.width)
        effect.setMaxScale(effect.minScale * 2f)

        val light = yostage.stageModel.light
        // Hearts are fainter when the light counts as dark.
        effect.setSymbolAlpha(if (light.isDarkForHuman) 0.15f else 0.45f)

        effect.setDuration(6000L)
        effect.setCount(15)
        return effect
    }

    protected open fun initHudLayout() {
        (app.fragment as MainFragment).onHudUpdate()
    }

    fun showMessage(text: String) {
        val panel = createMessagePanel(text)
        panel.onFinish.listen(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                activeCount -= 1
            }
        })
        // The count rises before play, so the overlay is already counted when onFinish later
        // lowers it.
        activeCount += 1
        panel.play()
    }

    /**
     * A level of -1 stays when the manifest gives none or there is no land. Otherwise the level in
     * vector units maps to scene y as height + scale × (level × vectorScale − land height),
     * truncated. For example, 1000 + 0.5 × (600 − 800) = 900.
     */
    open fun updateHudConflict() {
        val landscape = yostage.landscape
        val hudConflictLevel: Int = landscape.info.manifest.defaultView.hudConflictLevel
        var bottomConflict = -1
        if (hudConflictLevel != -1) {
            val landView = landscape.view
            val land = landView.land
            if (land != null) {
                bottomConflict = (height + land.scale * (-land.height + hudConflictLevel * landView.vectorScale)).toInt()
            }
        }

        hudReadConflict.setLevel(bottomConflict)
    }

    open fun getHudConflict(): HudReadConflict {
        return hudReadConflict
    }

    protected abstract fun doInitControllers()

    companion object {
        // Default mode for setDarkGlassVisible, shared by every instance.
        private var childMode = 1
    }
}
