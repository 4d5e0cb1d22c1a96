package fr.synonia.nrj.models.events.waze

import com.waze.sdk.WazeSdkConstants

// The navigation app's callbacks, re-posted on the app's bus by NRJPlayer.

class InstructionDistanceUpdated(val s: String?, val i: Int?)

class InstructionUpdated(val newInstruction: WazeSdkConstants.WazeInstructions)

class NavigationStatusChanged(val isChanged: Boolean?)

class RoundaboutExitUpdated(val instruction: Int?)

class StreetNameChanged(val name: String)

class TraficSideUpdated(val isUpdated: Boolean?)
