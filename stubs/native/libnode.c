/* Stand-in for nodejs-mobile's libnode: empty, since libVelaGen runs this machine's node instead. */
