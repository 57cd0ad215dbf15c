# Version of the engine stand-in, as BundledEngine reads it.
__version__ = '2026.08.19'
