/*
 * Shows one streaming audio entry and hands play/pause decisions to a StreamingAudioPresenter
 * built from the entry's URL. The fragment owns an AudioService.Connection whose token callback is
 * turned into a MediaSessionInteractor and passed to the presenter. The lifecycle order matters:
 * onCreate reads the entry, onCreateView binds the view, onViewCreated sets up the view and
 * creates the connection, onStart attaches the presenter and listens for tokens, onStop undoes
 * that, and onDestroy releases the connection.
 */
package com.obdaro.android.mln.audio.views

import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.category.view.fragment.SubcategoryBaseFragment
import com.obdaro.mlndata.content.SubcategoryType

import timber.log.Timber

class StreamingAudioFragment : SubcategoryBaseFragment(), StreamingAudioPresenter.View {

  private lateinit var presenter: StreamingAudioPresenter
  private lateinit var audioEntry: PlayableAudioEntry
  private lateinit var audioView: StreamingAudioView
  private var audioConnection: AudioService.Connection? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The entry is only supplied by newInstance; a fragment created without those arguments fails
    // here instead of later in the lifecycle.
    arguments
      ?.getParcelable<PlayableAudioEntry>(ARGS_AUDIO_ENTRY)
      ?.let { audioEntry = it }
      ?: throw IllegalStateException(
        "Unable to create streaming audio fragment without a playable entry")
    this.presenter = StreamingAudioPresenter(audioEntry.audioUrl)
  }

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_streaming_audio, container, false)
    // The safe cast yields null both when the id is absent and when the view has another type, so
    // one error covers both cases.
    val subview = view.findViewById<View>(R.id.streaming_audio_view) as? StreamingAudioView
      ?: throw IllegalStateException("Unable to find view with id " +
        "${view.resources.getResourceEntryName(R.id.streaming_audio_view)} and type " +
        "StreamingAudioView")
    this.audioView = subview
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    this.audioView.apply {
      setStationImage(audioEntry.imageUrl)
      setTint(AppStateManager.getAppThemeTinter().color)
      // The view does not decide anything itself; the presenter either drives the session or calls
      // back into startAudio.
      onControlClickListener = { presenter.togglePlayPause() }
    }
    // The connection outlives view recreation, so an existing one is reused rather than opening a
    // second one; it is released only in onDestroy.
    this.audioConnection = audioConnection ?: AudioService.Connection(requireActivity())
  }

  override fun onStart() {
    super.onStart()
    presenter.attach(this)
    // Tokens are handled only between onStart and onStop, and the activity is looked up when the
    // callback fires because it may be gone by then.
    audioConnection?.onToken = { token ->
      activity?.let { updateInteractor(it, token) }
    }
  }

  override fun onStop() {
    super.onStop()
    // The callback is cleared before detaching so that no interactor is handed to a detached
    // presenter.
    audioConnection?.onToken = null
    presenter.detach()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Releasing needs a context; without an activity the connection is left open and only a
    // warning is logged.
    activity?.let {
      audioConnection?.release(it)
    } ?: Timber.w("Leaked AudioService.Connection because onDestroy didn't have access to the context")
  }

  override fun setPlaying(isPlaying: Boolean) {
    audioView.setPlaying(isPlaying)
  }

  override fun startAudio() {
    Timber.i("Loading new playlist in startAudio for ${audioEntry.title} - ${audioEntry.audioUrl}")
    val hostActivity = activity
      ?: throw IllegalStateException("Unable to startAudio without being attached to the context")
    // The service gets a new playlist containing just this entry, starting at index 0.
    hostActivity.startService(
      AudioService.Control.newPlaylistIntent(
        hostActivity,
        listOf(audioEntry),
        0))
  }

  override fun getSubcatType(): SubcategoryType {
    return SubcategoryType.AUDIO_STREAM
  }

  fun updateInteractor(context: Context, token: MediaSessionCompat.Token?) {
    // A null token becomes a null interactor, so the presenter disconnects the old session and
    // holds none.
    presenter.setInteractor(token?.let { MediaSessionInteractor.Impl(context, it) })
  }

  companion object {
    private const val ARGS_AUDIO_ENTRY = "StreamingAudioFragment.ARGS_AUDIO_ENTRY"

    @JvmStatic
    fun newInstance(audioEntry: PlayableAudioEntry): StreamingAudioFragment {
      val args = Bundle()
      args.putParcelable(ARGS_AUDIO_ENTRY, audioEntry)

      return StreamingAudioFragment().apply {
        arguments = args
      }
    }
  }
}
