/*
 * Models a setup.py with preset author, url, license and zip_safe, and renders it as a Python
 * setuptools script through toPython.
 */
package nl.zenritix.python.model

/**
 * Represents a setup.py file
 */
class SetupPy {
    String name
    String version
    String description
    String url = 'http://www.company.example'
    String author = 'Example Development'
    String author_email = 'development@company.example'
    String license = 'proprietary'
    private String[] packages

    Boolean zip_safe = false

    /**
     * zip_safe becomes Python True or False, and packages ['a','b'] render as packages=['a','b'].
     */
    String toPython() {
        """
from setuptools import setup

setup(name='${name}',
      version='${version}',
      description='${description}',
      url='${url}',
      author='${author}',
      author_email='${author_email}',
      license='${license}',
      packages=[${packages.collect { "'$it'" }.join(',')}],
      zip_safe=${zip_safe ? 'True' : 'False'})
    """
    }

    String[] getPackages() {
        return packages
    }

    /**
     * Varargs lets callers pass package names one by one.
     */
    void setPackages(String... packages) {
        this.packages = packages
    }
}
