# Stand-in package of the engine stand-in; the real work happens in the engine __main__.py starts.
