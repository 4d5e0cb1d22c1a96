/*
 * Names the events in an ad's life as singleton objects under sealed classes, so a `when` over
 * them can check every case. State holds playback stages and Other holds AdAdded. AdStreamManager
 * posts these to modules wrapped in a ModuleEvent.
 */
package com.ad.core.adBaseManager

class AdEvent {
    sealed class Type {
        sealed class State : Type() {
            object Unknown : State()
            object FirstAdWillInitialize : State()
            object Initialized : State()
            object PreparingForPlay : State()
            object ReadyForPlay : State()
            object WillStartBuffering : State()
            object DidFinishBuffering : State()
            object DidStartPlaying : State()
            object DidResumePlaying : State()
            object DidPausePlaying : State()
            object DidFinishPlaying : State()
            object Completed : State()
            /**
             * AdStreamManager posts this when a break ends, and when an added extended ad's
             * playback ends; it carries no ad.
             */
            object AllAdsCompleted : State()
            object DidSkip : State()
            object NotUsed : State()
            object AdUpdated : State()
        }

        sealed class Position : Type()

        sealed class Other : Type() {
            object AdAdded : Other()
        }
    }
}
