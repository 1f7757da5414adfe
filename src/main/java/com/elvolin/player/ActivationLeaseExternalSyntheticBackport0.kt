package com.elvolin.player
