package fr.synonia.nrj.models.events

/** The player's colour changed. */
class MainColorChangeEvent(val color: Int)
