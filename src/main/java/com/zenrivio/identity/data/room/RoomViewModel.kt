package com.zenrivio.identity.data.room

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** The view model of the e-mail entry screen over the local asset database. */
class RoomViewModel(application: Application) : AndroidViewModel(application)
