package com.lanralix.android.phrase.entity
